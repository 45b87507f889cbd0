/*
 * Checks that every id in R's nested classes that the compiled resources know names the resource
 * of the same type and name, and that the number of such ids is fixed.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	/** Each id of R.java names the same resource in the compiled resources, or none at all. */
	@Test
	public void rJavaMatchesTheCompiledResources() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int found = 0;
		// R's nested classes are the resource types, and their public fields hold the ids.
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getFields()) {
				int id = field.getInt(null);
				String name;
				try {
					name = res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id);
				} catch (Resources.NotFoundException e) {
					// An id the resources do not know is skipped rather than counted as a failure.
					continue;
				}
				assertEquals(type.getSimpleName() + "/" + field.getName(), name);
				found++;
			}
		}
		// Fixes the number of matching ids, so adding or removing a resource changes this count.
		assertEquals(216, found);
	}
}
