/*
 * Checks, under Robolectric, that the generated R constants match the resources that are actually
 * packaged. Every R int is compared with an aapt-produced R.java, mapped back to its type and
 * entry name, and loaded as a string, array, colour, dimension, drawable, layout or style, with
 * spot values checked. Animations and manifest fields are checked too. All tests share one
 * application Context and its Resources, and they reach every resource through the reflective ids
 * helper, so a new resource is covered without editing a test.
 */
package com.fenvotix.cityguide.mk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.animation.Transformation;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * Group 1 captures a nested class header; groups 2 and 3 capture an int constant's name and
     * literal. Lines declaring int[] never match, because "[" follows "int".
     */
    private static final Pattern R_LINE = Pattern.compile("class (\\w+) \\{|int (\\w+)\\s*=\\s*(\\w+);");

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /** The int constants of one of R's classes, name to number. */
    private static Map<String, Integer> ids(Class<?> type) throws IllegalAccessException {
        // Reads static values through getInt(null), and only plain int fields are kept, so
        // styleable int[] arrays are left out.
        Map<String, Integer> ids = new TreeMap<>();
        for (Field field : type.getFields()) {
            if (field.getType() == int.class) {
                ids.put(field.getName(), field.getInt(null));
            }
        }
        return ids;
    }

    @Test
    public void aaptNumbersEveryResourceAsRDoes() throws Exception {
        Map<String, Integer> packaged = new TreeMap<>();
        // Holds the most recent class header, so each constant is keyed like "string.app_name". A
        // constant seen before any header would be keyed "null.name".
        String type = null;
        for (String line : Files.readAllLines(Paths.get("target/aapt/R.java"))) {
            Matcher m = R_LINE.matcher(line);
            if (!m.find()) {
                continue;
            }
            if (m.group(1) != null) {
                type = m.group(1);
            } else {
                // Integer.decode accepts the hex form "0x7f…" as well as decimal.
                packaged.put(type + "." + m.group(2), Integer.decode(m.group(3)));
            }
        }
        Map<String, Integer> given = new TreeMap<>();
        // getClasses lists R's public nested classes, and their simple names line up with the
        // class headers in the aapt file.
        for (Class<?> c : R.class.getClasses()) {
            ids(c).forEach((name, id) -> given.put(c.getSimpleName() + "." + name, id));
        }
        assertEquals(given, packaged);
    }

    @Test
    public void everyNumberResolvesToItsTypeAndName() throws Exception {
        for (Class<?> c : R.class.getClasses()) {
            // Styleable ints are indexes into attribute arrays, such as
            // Gallery_android_galleryItemBackground used below, not resource ids.
            if (c == R.styleable.class) {
                continue;
            }
            ids(c).forEach((name, id) -> {
                assertEquals(name, c.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(name, res.getResourceEntryName(id));
            });
        }
        // Assumes ids fill the 0x7f0a block densely from entry zero. With 12 ids, 0x7f0a000c is
        // the first unused number and must fail to resolve.
        int unknown = 0x7f0a0000 + ids(R.id.class).size();
        assertThrows(Resources.NotFoundException.class, () -> res.getResourceName(unknown));
    }

    @Test
    public void stringsAndArraysGiveTheirText() throws Exception {
        ids(R.string.class).forEach((name, id) ->
                assertEquals(name, name.equals("google_map_api_key"), res.getString(id).isEmpty()));
        ids(R.array.class).forEach((name, id) -> {
            String[] items = res.getStringArray(id);
            assertTrue(name, items.length > 0);
            for (String item : items) {
                assertFalse(name, item.isEmpty());
            }
        });
        // The array's third item must be the same text as the standalone string.
        assertEquals(res.getString(R.string.ShanChuSuoXuan), res.getStringArray(R.array.manage_download_ing_array)[2]);
    }

    @Test
    public void coloursAndSizesGiveTheirValues() throws Exception {
        // getColor throws NotFoundException on any entry that cannot resolve, so this loop fails
        // the test on such an entry.
        ids(R.color.class).forEach((name, id) -> res.getColor(id, null));
        assertEquals(0, Color.alpha(res.getColor(R.color.all_transparent, null)));
        // getDimension returns pixels, and every dimension must be strictly positive.
        ids(R.dimen.class).forEach((name, id) -> assertTrue(name, res.getDimension(id) > 0));
    }

    @Test
    public void everyDrawableLoads() throws Exception {
        ids(R.drawable.class).forEach((name, id) -> assertNotNull(name, res.getDrawable(id, null)));
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        ids(R.layout.class).forEach((name, id) -> assertNotNull(name, inflater.inflate(id, null)));
    }

    @Test
    public void pushAnimationsSlideAcrossTheParent() {
        int[] anims = {R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out};
        // Expected x offsets at start and end. For example, push_left_in begins one parent width
        // to the right (100) and ends at 0.
        float[][] fromTo = {{100, 0}, {0, -100}, {-100, 0}, {0, 100}};
        for (int i = 0; i < anims.length; i++) {
            Animation anim = AnimationUtils.loadAnimation(context, anims[i]);
            assertTrue(anim instanceof TranslateAnimation);
            // Sets a 10×10 view inside a 100×100 parent, so parent-relative offsets come out as
            // 100 pixels. getTransformation needs this call first.
            anim.initialize(10, 10, 100, 100);
            assertEquals(fromTo[i][0], translationX(anim, 0), 0.01);
            assertEquals(fromTo[i][1], translationX(anim, anim.getDuration()), 0.01);
        }
    }

    /**
     * With the start time pinned to 0, time is elapsed milliseconds: 0 gives the start pose and
     * the duration gives the end pose. The x translation is read from the matrix's MTRANS_X cell.
     */
    private static float translationX(Animation anim, long time) {
        Transformation transformation = new Transformation();
        anim.setStartTime(0);
        anim.getTransformation(time, transformation);
        float[] values = new float[9];
        transformation.getMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void stylesApplyAndGalleryReadsItsItemBackground() throws Exception {
        Resources.Theme theme = res.newTheme();
        // Forcing every style onto one theme checks that each one applies. Later styles override
        // attributes set by earlier ones.
        ids(R.style.class).forEach((name, id) -> theme.applyStyle(id, true));
        // Reads the attribute from the style itself, not the theme. A missing value yields 0 and
        // fails the comparison.
        TypedArray bar = theme.obtainStyledAttributes(R.style.priceRatingBar, new int[] {android.R.attr.progressDrawable});
        assertEquals(R.drawable.price_ratingbar, bar.getResourceId(0, 0));
        // Resolved against the theme, so some applied style must supply galleryItemBackground.
        TypedArray gallery = theme.obtainStyledAttributes(R.styleable.Gallery);
        assertTrue(gallery.hasValue(R.styleable.Gallery_android_galleryItemBackground));
    }

    @Test
    public void manifestNamesPackageLabelAndIcon() {
        ApplicationInfo app = context.getApplicationInfo();
        assertEquals("com.fenvotix.cityguide.mk", context.getPackageName());
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.drawable.icon, app.icon);
    }
}
