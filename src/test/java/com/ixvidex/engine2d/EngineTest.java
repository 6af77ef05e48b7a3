/*
 * Exercises the 2D engine on its own under Robolectric, with a real Activity but no game screens.
 * Each test begins in cleanEngine, which tears down the static engine, starts it again at an 800
 * by 1280 view and installs a renderer with no listener. This keeps sprites, ids and textures held
 * in BT2DEngine's static fields from passing between tests. Tests build sprites with the sprite
 * helper and find them again through hit, which draws the renderer's tree before asking what lies
 * under a point. The animation tests rely on the engine clock having been moved back one second.
 */
package com.ixvidex.engine2d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.res.AssetManager;

import com.ixvidex.engine2d.anim.BT2DAnimBit;
import com.ixvidex.engine2d.anim.BT2DAnimDestroy;
import com.ixvidex.engine2d.anim.BT2DAnimMove;
import com.ixvidex.engine2d.anim.BT2DAnimRotate;
import com.ixvidex.engine2d.anim.BT2DAnimScale;
import com.ixvidex.engine2d.anim.BT2DAnimSprite;
import com.ixvidex.engine2d.anim.IBT2DAnim;
import com.ixvidex.gameofcolors.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The engine on its own: J12's calls, hit testing, fonts and text, animations, the registry. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    @Before
    public void cleanEngine() {
        // Destroy comes before Init because the registry and storages are static and would
        // otherwise still hold the previous test's sprites, ids and textures.
        BT2DEngine.Destroy();
        BT2DEngine.Init(Robolectric.buildActivity(Activity.class).setup().get(), null);
        BT2DEngine.SetDesignSize(800, 1280);
        // The view matches the design size, and the text-width test uses these same 800 and 1280
        // in its expected glyph size.
        BT2DEngine.viewWidth = 800;
        BT2DEngine.viewHeight = 1280;
        BT2DEngine.pRenderer = new BT2DRenderer(null);
        // Every animation made below has started and run out.
        BT2DEngine.time = System.currentTimeMillis() - 1000;
    }

    /**
     * Builds a square sprite: the one size is used for both width and height.
     */
    private static BT2DSprite sprite(String id, float x, float y, float size) {
        BT2DSprite s = new BT2DSprite(id);
        s.SetPosAndSize(x, y, size, size);
        return s;
    }

    /**
     * Each call draws the whole tree first, so a sprite moved, resized or animated since the
     * previous call is tested at its new place, as the corner check after SetSize needs.
     */
    private static IBT2DDrawable hit(float x, float y) {
        // Drawing rebuilds the matrices that hit testing reads.
        BT2DEngine.pRenderer.pSprites.DrawChildSprites(null);
        return BT2DEngine.pRenderer.GetSpriteByPos(x, y);
    }

    @Test
    public void engineCallsTheGameDoesNotUseStillWork() {
        BT2DContainer box = new BT2DContainer(null);
        box.SetPosition(0.5f, 0);
        box.AddSprite(sprite("inside", 0.1f, 0, 0.1f));
        BT2DEngine.pRenderer.AddSprite(box);
        // The box sits at x 0.5 and its child 0.1 inside it, so the child is found at 0.6 on
        // screen.
        assertEquals("inside", hit(0.6f, 0).GetId());

        BT2DAnimCollection anims = new BT2DAnimCollection();
        anims.AddAnim(new BT2DAnimRotate(box, 0, 300, 0, 90));
        anims.AddAnim(new BT2DAnimMove(box, 0, 300, null, new float[] {0, 0}));
        // Both animations have already run out, so ApplyAnims applies their end states and drops
        // them, leaving a count of zero.
        anims.ApplyAnims();
        assertEquals(0, anims.AnimCount());
        assertEquals(90, box.GetRotate(), 0);
        // Turning the box 90 degrees and moving it to the origin carries the child's 0.1 offset
        // from the x axis onto the y axis, so it is found at (0, 0.1).
        assertEquals("rotated and moved with its box", "inside", hit(0, 0.1f).GetId());

        BT2DAnimRotate spin = new BT2DAnimRotate(box, 0, 300, 90, 0);
        BT2DEngine.AddAnim("spin", spin);
        assertSame(spin, BT2DEngine.GetAnim("spin"));
        BT2DEngine.RemoveAllAnim();
        assertFalse(BT2DEngine.HasAnim("spin"));
        // RemoveAllAnim drops the name from the registry and also clears the animation, which then
        // reports itself finished.
        assertTrue("removed animations are cleared", spin.isFinished());

        BT2DTextureStorage textures = BT2DEngine.pTextureStorage;
        // Loading reports success as a boolean: true for a new name, false for a name already
        // taken or a missing asset; after removal GetTexture gives 0.
        assertTrue(textures.LoadTextureFromAssets("logo", "images/android-logo-mask.png"));
        assertEquals(512, textures.GetTextureSize("logo").x);
        assertFalse("the name is taken", textures.LoadTextureFromAssets("logo", "images/android-logo-mask.png"));
        assertFalse(textures.LoadTextureFromAssets("none", "no-such-file.png"));
        textures.RemoveTexture("logo");
        assertFalse(textures.isHas("logo"));
        assertEquals(0, textures.GetTexture("logo"));
    }

    @Test
    public void hitTestingFollowsParentsAndAnchorsAndSkipsHiddenOrUntouchable() {
        // Worked numbers: the parent is 0.4 wide at scale 2, so it spans 0.1 to 0.9; the parent's
        // scale doubles the kid's 0.1 offset and 0.1 width, putting the kid at 0.7 ± 0.1.
        BT2DSprite parent = sprite("parent", 0.5f, 0, 0.4f);
        parent.SetScale(2, 2);
        BT2DSprite kid = sprite("kid", 0.1f, 0, 0.1f);
        parent.AddSprite(kid);
        BT2DSprite corner = sprite("corner", -0.5f, -0.5f, 0.2f);
        // With anchor (0, 0) the position is the corner, so the sprite covers -0.5 to -0.3 on each
        // axis; after SetSize to 0.4 it covers -0.5 to -0.1.
        corner.SetAnchor(0, 0);
        BT2DEngine.pRenderer.AddSprite(parent);
        BT2DEngine.pRenderer.AddSprite(corner);

        // 0.78 falls inside the kid, 0.2 only inside the parent and 0.95 outside both.
        assertEquals("kid", hit(0.78f, 0).GetId());
        assertEquals("parent", hit(0.2f, 0).GetId());
        assertNull(hit(0.95f, 0));
        assertEquals("corner", hit(-0.35f, -0.35f).GetId());
        assertNull("anchored at its corner", hit(-0.55f, -0.55f));
        corner.SetSize(0.4f, 0.4f);
        assertEquals("resized after a draw, still anchored at its corner", "corner", hit(-0.15f, -0.15f).GetId());

        kid.SetVisible(false);
        // With the kid hidden, the hit falls through to the parent beneath it.
        assertEquals("parent", hit(0.78f, 0).GetId());
        parent.SetTouchable(false);
        kid.SetVisible(true);
        assertNull("an untouchable parent hides its children", hit(0.78f, 0));
    }

    @Test
    public void containerNeverReturnsItselfSoTheSearchGoesOn() {
        // "under" is 1 wide at the origin and lies beneath the box.
        BT2DEngine.pRenderer.AddSprite(sprite("under", 0, 0, 1));
        BT2DContainer box = new BT2DContainer("box");
        box.AddSprite(sprite("inside", 0.3f, 0, 0.1f));
        BT2DEngine.pRenderer.AddSprite(box);
        // At (0, 0) the box is passed over, so the search goes on to the sprite below; at 0.3 the
        // box's child is found.
        assertEquals("under", hit(0, 0).GetId());
        assertEquals("inside", hit(0.3f, 0).GetId());
    }

    @Test
    public void fontDataReadsTextureSpacingAndGlyphsSkippingShortArrays() throws Exception {
        // The JSON goes into a temporary zip under assets/, and the reflective addAssetPath call
        // adds that zip to the activity's AssetManager, so LoadDataFromJson opens short.json like
        // a packaged asset.
        File zip = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/short.json"));
            out.write("{\"texture\": \"t\", \"letterSpacing\": 4, \"1\": [0, 0, 9, 19], \"2\": [10, 0, 19]}".getBytes());
        }
        AssetManager assets = BT2DEngine.pActivity.getResources().getAssets();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());

        BT2DFontData font = new BT2DFontData();
        font.LoadDataFromJson("short.json");
        assertEquals("t", font.GetTextureName());
        // letterSpacing 4 is divided by the size passed to GetSpacing, giving 4/256.
        assertEquals(4f / 256, font.GetSpacing(256), 1e-7);
        assertEquals(0.5f, font.GetDataByCode('1').GetRatio(), 1e-6);
        // Glyph 2 has only three numbers, so it is dropped and its lookup returns null.
        assertNull(font.GetDataByCode('2'));
    }

    @Test
    public void textWidthIsGlyphsPlusSpacingAndSkipsUnknownCharacters() {
        BT2DEngine.pTextureStorage.LoadTexture("font_flow", R.drawable.font_flow);
        BT2DFontData font = new BT2DFontData();
        font.LoadDataFromJson("font-flow.json");
        BT2DText text = new BT2DText("text", 4);
        text.SetFont(font).SetText("1+a2");
        text.SetSize(1, 0.1f);

        // Worked numbers: glyph = 0.1 * 1.6 * 2/3 ≈ 0.1067 and spacing = 0.005.
        float glyph = 0.1f * 1280 / 800 * 40 / 60;
        float spacing = 2f / 400;
        // "1+a2" has four characters, but the font has no 'a', so the width is three glyphs plus
        // the two gaps between them, about 0.330.
        assertEquals(3 * glyph + 2 * spacing, text.width, 1e-5);

        BT2DEngine.pRenderer.AddSprite(text);
        // The text is centred at 0, so its left edge is at -width/2 and the first glyph's middle
        // lies half a glyph to the right of that edge; a point one glyph past the right edge hits
        // nothing.
        assertSame("the first glyph is part of the text", text, hit(glyph / 2 - text.width / 2, 0));
        assertNull(hit(text.width / 2 + glyph, 0));
    }

    @Test
    public void animationsEndAtTheirFinalState() {
        BT2DSprite s = sprite("s", 0, 0, 0.2f);
        s.InitSpriteSheet(4, 2, false);
        s.SetScale(0.5f, 0.5f);
        // The pulse starts while the scale is 0.5 yet leaves it at 1, its own first value, not the
        // scale it found.
        BT2DAnimBit bit = new BT2DAnimBit(s, 0, 500, 1, 0.8f);
        bit.Process();
        assertTrue(bit.isFinished());
        assertEquals("a pulse ends where it began", 1, s.GetScaleX(), 0);

        new BT2DAnimScale(s, 0, 500, 1, 1, 2, 3).Process();
        assertEquals(2, s.GetScaleX(), 0);
        assertEquals(3, s.GetScaleY(), 0);
        new BT2DAnimMove(s, 0, 500, null, new float[] {0.3f, -0.2f}).Process();
        assertEquals(0.3f, s.GetPosX(), 0);
        assertEquals(-0.2f, s.GetPosY(), 0);
        new BT2DAnimSprite(s, 0, 5).Process();
        assertEquals(5, s.GetSelectSprite());

        BT2DSprite kid = sprite("kid", 0, 0, 0.1f);
        s.AddSprite(kid);
        // Destroying the kid through an animation removes it from its parent and from the engine's
        // id registry.
        new BT2DAnimDestroy(kid, 0).Process();
        assertEquals(0, s.SpriteCount());
        assertNull(BT2DEngine.GetSprite("kid"));
    }

    @Test
    public void removingFromAnEmptyListAndDestroyingTheOwnerInProcessAreSafe() {
        BT2DSprite s = sprite("s", 0, 0, 0.2f);
        BT2DAnimBit bit = new BT2DAnimBit(s, 0, 500, 1, 0.8f);
        // Removing an animation that was never added, from a sprite and from a fresh collection,
        // must not throw.
        s.RemoveAnim(bit);
        new BT2DAnimCollection().RemoveAnim(bit);

        s.AddAnim(bit);
        // This animation destroys its own owner while ApplyAnims is walking the owner's list; the
        // walk is expected to finish and leave the list empty.
        s.AddAnim(new IBT2DAnim() {
            public void Restart(long nStartOffset) { }
            public void Process() { s.Destroy(); }
            public void Finish() { }
            public boolean isFinished() { return false; }
            public void Clear() { }
        });
        s.ApplyAnims();
        assertEquals(0, s.AnimCount());
    }

    @Test
    public void framesKeepTheirBudgetTheFirstDeltaIsZeroAndANewContextBuildsNewPrograms() {
        // The frames below are drawn with the engine unpaused, so the listener sees them.
        BT2DEngine.bPause = false;
        long[] deltas = {-1, -1};
        BT2DRenderer renderer = new BT2DRenderer(new BT2DRenderer.BT2DListener() {
            public void onRendererInited() { }
            public void onViewChanged() { }
            // The first call fills slot 0 and later calls fill slot 1, so the array holds the
            // first frame's delta and the latest one.
            public void onBeforeDraw(long time, long deltaTime) { deltas[deltas[0] < 0 ? 0 : 1] = deltaTime; }
            public void onAfterDraw(long time, long deltaTime) { }
        });
        renderer.onDrawFrame(null);
        assertEquals(0, deltas[0]);
        long start = System.currentTimeMillis();
        renderer.onDrawFrame(null);
        // 25 ms is the shortest frame the test accepts, both as measured wall time and as the
        // delta handed to the listener.
        assertTrue("the second frame sleeps too", System.currentTimeMillis() - start >= 25);
        assertTrue(deltas[1] >= 25);

        int program = BT2DShaderStorage.GetProgram(BT2DShaderStorage.TYPE_SPRITE_SHEET);
        // A new surface means a new GL context, so the sprite-sheet program must be built again
        // under a different id.
        renderer.onSurfaceCreated(null, null);
        assertNotEquals(program, BT2DShaderStorage.GetProgram(BT2DShaderStorage.TYPE_SPRITE_SHEET));
    }

    @Test
    public void registryRefusesADuplicateId() {
        // Ids are unique in the static registry: a second sprite with the same id throws a
        // RuntimeException whose message names the id.
        BT2DEngine.AddSprite(new BT2DSprite("same"));
        try {
            BT2DEngine.AddSprite(new BT2DSprite("same"));
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("same"));
        }
    }
}
