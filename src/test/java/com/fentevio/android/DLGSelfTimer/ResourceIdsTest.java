/*
 * Parses the R.java that aapt generated under target/aapt-r for a package and checks, constant by
 * constant, that the R class on the test classpath holds the same value. Each test runs the
 * comparison for one package.
 */
package com.fentevio.android.DLGSelfTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every resource that res/ defines gets from aapt the id that the committed R classes hold
 * (res/values/public.xml pins them).
 */
public class ResourceIdsTest {

	private static void compare(String pkg) throws Exception {
		String aapt = new String(Files.readAllBytes(Paths.get("target/aapt-r", pkg.replace('.', '/'), "R.java")));
		Map<String, Integer> assigned = new TreeMap<>();
		Map<String, Integer> committed = new TreeMap<>();
		String type = null;
		for (String line : aapt.split("\n")) {
			// A class line sets the resource type used for the field lines that follow it.
			Matcher c = Pattern.compile("class (\\w+)").matcher(line);
			Matcher v = Pattern.compile("int (\\w+)=0x([0-9a-f]+);").matcher(line);
			if (c.find())
				type = c.group(1);
			else if (v.find() && !"styleable".equals(type)) {
				String name = type + "/" + v.group(1);
				// Parsed as a long and then narrowed, so hex ids up to 0xffffffff do not overflow.
				assigned.put(name, (int) Long.parseLong(v.group(2), 16));
				committed.put(name, Class.forName(pkg + ".R$" + type).getField(v.group(1)).getInt(null));
			}
		}
		// Keeps two empty maps from passing when parsing found nothing.
		assertTrue(assigned.size() > 400);
		assertEquals(committed, assigned);
	}

	@Test
	public void appRHoldsTheIdsAaptAssigns() throws Exception {
		compare("com.fentevio.android.DLGSelfTimer");
	}

	@Test
	public void libraryRHoldsTheIdsAaptAssigns() throws Exception {
		compare("com.nordedor.library");
	}
}
