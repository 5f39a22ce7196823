/*
 * Checks that the packaged resources match the ids in R: the app name string, the four launcher
 * mipmaps, which must resolve to their entry names and load as drawables, and the application's
 * label and icon, which must point at them.
 */
package last.legion.tower.defense.survival.war.fortress.idle.td;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    @Test
    public void packagedResourcesStandAtTheIdsOfR()
    {
        final Application application = RuntimeEnvironment.getApplication();
        final Resources resources = application.getResources();
        assertEquals("app_name", resources.getResourceEntryName(R.string.app_name));
        assertEquals("Tower Defense", resources.getString(R.string.app_name));
        // The icons and names arrays are paired by index, so both must keep the same order.
        final int[] icons = { R.mipmap.app_icon, R.mipmap.app_icon_round, R.mipmap.ic_launcher_background,
            R.mipmap.ic_launcher_foreground };
        final String[] names = { "app_icon", "app_icon_round", "ic_launcher_background", "ic_launcher_foreground" };
        for (int i = 0; i < icons.length; i++)
        {
            assertEquals(names[i], resources.getResourceEntryName(icons[i]));
            // A null theme is passed, so only the drawable resource itself is resolved.
            assertNotNull(resources.getDrawable(icons[i], null));
        }
        assertEquals(R.string.app_name, application.getApplicationInfo().labelRes);
        assertEquals(R.mipmap.app_icon, application.getApplicationInfo().icon);
    }
}
