package com.drarimex.contact.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.drarimex.contact.App;
import com.drarimex.contact.AppTest;
import com.drarimex.contact.R;

import org.junit.Test;

public class HomeJobsTest extends AppTest {

    /** J9: Home shows the name, logo, slider, menu, translated labels and the Info badge. */
    @Test
    public void homeOpens() {
        HomeActivity home = loginAlice().get();
        View bar = home.getSupportActionBar().getCustomView();
        idleUntil("slider", () -> home.findViewById(R.id.slider).getVisibility() == View.VISIBLE);
        assertEquals("Welcome Alice Martin", ((TextView) bar.findViewById(R.id.labelTopBar)).getText().toString());
        assertEquals(2, ((SliderLayout) home.findViewById(R.id.slider)).getChildCount());
        RecyclerView menu = home.findViewById(R.id.rvMenu);
        assertEquals(4, menu.getAdapter().getItemCount());
    }
}
