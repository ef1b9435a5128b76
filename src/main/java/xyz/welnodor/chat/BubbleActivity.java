/*
 * Builds, entirely in code, a small screen that shows either a running call or one conversation,
 * chosen by the "call" and "from" intent extras. Call mode reads the static CallService fields for
 * name, avatar and start time, and its buttons either reopen MainActivity or send a "hangup"
 * action to CallService. Message mode draws the lines from Notifier.convs and sends replies on a
 * background thread through Notifier.post. A static reference to the live instance lets
 * refresh(uid) redraw the list on the UI thread. fill() needs the list and scroll view that only
 * the message branch of onCreate creates.
 */
package xyz.welnodor.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The floating call bubble content + the message-bubble reply/call screen.
 *  - intent extra call=true  -> call bubble (avatar, name, live timer, Back, red hang up)
 *  - intent extra from=<uid> -> message bubble (conversation, read, reply box)
 * "Back" returns to the app keeping the bubble; "Hang up" sends the hangup action to the call service.
 */
public class BubbleActivity extends Activity {
    /**
     * Set in onCreate and onResume and cleared in onDestroy; volatile so a read from another
     * thread sees the latest assignment.
     */
    static volatile BubbleActivity cur;
    LinearLayout list; ScrollView sv; int from; boolean call;

    static void refresh(int uid){
        // Copying to a local keeps the null check and the use on the same instance even if
        // onDestroy clears cur in between.
        BubbleActivity b=cur;
        // Only a message screen showing this uid is redrawn; call screens and other conversations
        // are skipped.
        if(b==null||b.call||b.from!=uid)return;
        b.runOnUiThread(new Runnable(){public void run(){b.fill();}});
    }

    /**
     * Converts dp to whole pixels, e.g. 14dp at density 2.75 gives 38.5, rounded to 39.
     */
    int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    TextView tv(String s,float sp,int col,boolean bold){
        TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(col);if(bold)t.setTypeface(Typeface.DEFAULT_BOLD);return t;}
    Button btn(String s,int bg,int fg){
        Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setTextColor(fg);
        // A 22dp radius on buttons 44 to 46dp tall gives fully rounded ends.
        GradientDrawable r=new GradientDrawable();r.setColor(bg);r.setCornerRadius(dp(22));b.setBackground(r);
        b.setPadding(dp(16),0,dp(16),0);return b;}

    @Override protected void onCreate(Bundle b){
        super.onCreate(b); cur=this;
        Intent in=getIntent();
        call=in.getBooleanExtra("call",false);
        from=in.getIntExtra("from",0);
        // When BgService.ar returns true, the whole window is laid out right to left.
        if(BgService.ar(this))getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout root=new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF0A0718);
        root.setPadding(dp(14),dp(12),dp(14),dp(12));

        // header: avatar + name (+ call timer)
        LinearLayout head=new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView av=new ImageView(this);
        String nm="LS Chat", url=null;
        // A null or empty call name falls back to the default title.
        if(call){ nm=(CallService.name!=null&&!CallService.name.isEmpty())?CallService.name:"LS Chat"; url=CallService.av; }
        else{ Notifier.Conv c=Notifier.convs.get(from); if(c!=null&&c.name!=null)nm=c.name; url=c!=null?c.av:null; }
        av.setImageBitmap(Notifier.cached(this,url));
        head.addView(av,new LinearLayout.LayoutParams(dp(call?64:40),dp(call?64:40)));
        LinearLayout names=new LinearLayout(this); names.setOrientation(LinearLayout.VERTICAL);
        names.setPadding(dp(12),0,dp(12),0);
        names.addView(tv(nm,call?20f:17f,0xFFFFFFFF,true));
        if(call){ // live running call timer
            Chronometer ch=new Chronometer(this); ch.setTextColor(0xFFC9A4FF); ch.setTextSize(15f);
            // The Chronometer counts on the elapsedRealtime clock while since is wall-clock
            // millis, so the elapsed wall time is subtracted. E.g. a call started 90000 ms ago
            // with elapsedRealtime 500000 gives base 410000, shown as 01:30. If since is zero or
            // less the base is not set.
            if(CallService.since>0) ch.setBase(SystemClock.elapsedRealtime()-(System.currentTimeMillis()-CallService.since));
            ch.start(); names.addView(ch);
        }
        head.addView(names,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
        root.addView(head);

        if(call){
            LinearLayout row=new LinearLayout(this); row.setPadding(0,dp(18),0,0);
            Button back=btn(Notifier.t(this,"back"),0xFF2B2350,0xFFFFFFFF);
            Button hang=btn(Notifier.t(this,"hang"),0xFFE5394F,0xFFFFFFFF);
            back.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                Intent i=new Intent(BubbleActivity.this,MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                // SINGLE_TOP reuses a MainActivity already on top instead of stacking another;
                // lc_call tells it to show the call.
                i.putExtra("lc_call",true); startActivity(i);}});
            hang.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                Intent i=new Intent(BubbleActivity.this,CallService.class); i.setAction("hangup");
                // Any exception from startService is ignored, and the bubble closes either way.
                try{startService(i);}catch(Exception e){} finish();}});
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(46),1f);
            // The second button gets a copy of lp, so both take equal halves with the same
            // margins.
            lp.setMargins(dp(4),0,dp(4),0); row.addView(back,lp); row.addView(hang,new LinearLayout.LayoutParams(lp));
            root.addView(row);
        } else {
            sv=new ScrollView(this);
            list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
            list.setPadding(0,dp(8),0,dp(8)); sv.addView(list);
            // Zero height with weight 1 lets the scroll view fill all space between header and
            // reply row.
            root.addView(sv,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1f));
            // reply row
            LinearLayout reply=new LinearLayout(this); reply.setGravity(Gravity.CENTER_VERTICAL);
            final EditText input=new EditText(this);
            input.setHint(Notifier.t(this,"replyhint"));
            input.setTextColor(0xFFFFFFFF); input.setHintTextColor(0xFF8F88B8);
            input.setMaxLines(4);
            GradientDrawable bx=new GradientDrawable(); bx.setColor(0xFF16102C); bx.setCornerRadius(dp(20));
            bx.setStroke(dp(1),0xFF3B2E66); input.setBackground(bx);
            input.setPadding(dp(14),dp(8),dp(14),dp(8));
            reply.addView(input,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1f));
            Button send=btn("\u27a4",0xFFB37BFF,0xFF1A0D33);
            LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dp(46),dp(46));
            sp.setMargins(dp(6),0,0,0); reply.addView(send,sp);
            send.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                // Blank or whitespace-only input is ignored; the field is cleared before the
                // network work starts.
                final String txt=input.getText().toString().trim(); if(txt.isEmpty())return; input.setText("");
                // The thread uses the application context and a copied uid, not the activity,
                // which may be destroyed before the post ends.
                final Context ctx=getApplicationContext(); final int to=from;
                new Thread(new Runnable(){public void run(){boolean ok=false;
                    try{JSONObject o=new JSONObject(); o.put("to",to); o.put("body",txt);
                        ok=Notifier.post(ctx,"/api/send",o);
                        // The conversation is marked read only after a successful send.
                        if(ok){JSONObject r=new JSONObject();r.put("to",to);Notifier.post(ctx,"/api/read",r);}
                        // A failed send is still recorded, with a warning sign before the text; an
                        // exception thrown earlier skips this call.
                        Notifier.replied(ctx,to,ok?txt:"\u26a0 "+txt);
                    }catch(Exception ex){}
                }}).start();
            }});
            root.addView(reply);
            Button open=btn(Notifier.t(this,"open"),0xFF2B2350,0xFFFFFFFF);
            open.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                Intent i=new Intent(BubbleActivity.this,MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("lc_chat",from); startActivity(i);}});
            LinearLayout.LayoutParams opl=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(44));
            opl.setMargins(0,dp(8),0,0); root.addView(open,opl);
            // Draws the conversation once at creation; later changes arrive through refresh or
            // onResume.
            fill();
        }
        setContentView(root);
    }

    /** Render the conversation into the bubble list. */
    void fill(){
        // In call mode list is null, so nothing is drawn.
        if(list==null)return; list.removeAllViews();
        Notifier.Conv c=Notifier.convs.get(from); if(c==null)return;
        // The lines are read under their own lock; each entry holds the text at index 0 and "1" at
        // index 1 for a sent line.
        synchronized(c.lines){
            for(String[] l:c.lines){
                boolean sent="1".equals(l[1]);
                TextView t=tv(l[0],15f,0xFFFFFFFF,false);
                GradientDrawable bd=new GradientDrawable();
                bd.setColor(sent?0xFF5B3BB0:0xFF1F1840); bd.setCornerRadius(dp(14));
                t.setBackground(bd); t.setPadding(dp(12),dp(8),dp(12),dp(8));
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                // END and START follow layout direction, so sent lines stay on the trailing side
                // in right-to-left mode too.
                lp.gravity=sent?Gravity.END:Gravity.START; lp.setMargins(0,dp(3),0,dp(3));
                list.addView(t,lp);
            }
        }
        // Posting the scroll runs it after the new children are laid out, so it reaches the true
        // bottom.
        sv.post(new Runnable(){public void run(){sv.fullScroll(View.FOCUS_DOWN);}});
    }

    @Override protected void onResume(){super.onResume();cur=this;
        // Redraws after the screen returns, in case lines were added while it was paused; uid 0 is
        // skipped.
        if(!call&&from!=0)fill();}
    /**
     * Cleared only if cur still points here, so a newer instance is not lost when an older one is
     * destroyed.
     */
    @Override protected void onDestroy(){if(cur==this)cur=null;super.onDestroy();}
}
