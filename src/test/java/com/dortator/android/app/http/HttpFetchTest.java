package com.dortator.android.app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.dortator.android.host.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpFetchTest {

	@Before
	public void startServer() {
		ApiServer.ensureStarted();
		ApiServer.requests.clear();
	}

	@Test
	public void requestsCarryTheirParametersWithAMissingValueEmptyAndTheApiKey() {
		assertEquals(0, new FetchProducers().fetchContentAsJsonArray(new String[] {"p", "product-id"}, new String[] {"2", null}).length());
		assertEquals("[/api/android/producers.json?p=2&product-id=&v=2&key=0xDEAD]", ApiServer.requests.toString());
	}

	@Test
	public void aNon200AnswerOrAnUnreachableHostGivesNull() {
		assertNull(new FetchProducerInfo().fetchContentAsJsonObject(new String[] {"id"}, new String[] {"999"}));
		assertNull(new HttpFetch().fetchContent("http://unreachable.invalid/x.json", null, null));
		assertNull(new HttpFetch().fetchContentStream("http://unreachable.invalid/x.png"));
	}

	@Test
	public void fetchBitmapDecodesAServedImage() throws Exception {
		Bitmap bitmap = new HttpFetch().fetchBitmap("http://www.api-host.example/api/android/banners/1E88E5.png?dm=160");
		assertEquals(300, bitmap.getWidth());
		assertEquals(100, bitmap.getHeight());
	}
}
