package de.melsanix.android.eventrun;

import android.graphics.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
	@Test
	public void probe() throws Exception {
		System.out.println("PROBE empty=" + BitmapFactory.decodeByteArray(new byte[0], 0, 0));
		Bitmap b = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(Color.BLUE);
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		Bitmap d = BitmapFactory.decodeByteArray(o.toByteArray(), 0, o.size());
		System.out.println("PROBE bytes=" + o.size() + " decoded=" + d.getWidth() + " px=" + Integer.toHexString(d.getPixel(10, 10)) + " shadow=" + org.robolectric.shadow.api.Shadow.extract(d).getClass());
	}
}
