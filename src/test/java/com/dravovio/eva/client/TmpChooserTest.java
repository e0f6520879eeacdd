package com.dravovio.eva.client;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class TmpChooserTest {
    @Test public void t() {
        TestSupport.resetStatics();
        TestContactsProvider.install();
        Robolectric.setupActivity(ContactsChooser.class);
    }
}
