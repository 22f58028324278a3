package com.ixvatia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixvatia.IxvaTiaApplication;
import com.ixvatia.obj.MsgUserInfo;
import com.ixvatia.transfer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hotspotNameCarriesSenderAndAvatar() {
        MsgUserInfo info = new MsgUserInfo();
        info.userName = "Ann_B";
        info.headImage = "head2";
        IxvaTiaApplication.info = info;
        String ssid = "\"" + Utils.getSoftAPName() + "\"";
        assertEquals("\"IxvaTia_head2_Ann_B\"", ssid);
        assertEquals("Ann_B", Utils.getSenderName(ssid));
        assertEquals(R.drawable.head2, Utils.getHeadImage(ssid));
        assertEquals(R.drawable.head2, Utils.getHeadImage("head2"));
        assertEquals(R.drawable.logo_default, Utils.getHeadImage("\"OtherNet\""));
    }

    @Test
    public void storageIsShownInItsLargestUnit() {
        assertEquals("512 B", Utils.convertStorage(512));
        assertEquals("1.5 KB", Utils.convertStorage(1536));
        assertEquals("1.5 MB", Utils.convertStorage(1536L * 1024));
        assertArrayEquals(new String[]{"3.0", "GB"}, Utils.caculateStorage(3L << 30));
    }
}
