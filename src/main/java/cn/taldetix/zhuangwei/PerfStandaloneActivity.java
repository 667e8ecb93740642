package cn.taldetix.zhuangwei;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** Hosts PerfFragment on its own, in admin mode. */
public class PerfStandaloneActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle s){
        // ZWData.admin is global and is not reset here, so it stays true after this activity
        // closes.
        super.onCreate(s); ZWData.admin=true;   // set before the fragment is created
        FrameLayout fl=new FrameLayout(this); int id=View.generateViewId(); fl.setId(id); setContentView(fl);
        // The container gets a generated id so the transaction has a view to place the fragment
        // in.
        getSupportFragmentManager().beginTransaction().replace(id,new PerfFragment()).commitAllowingStateLoss();
    }
}
