/*
 * Paints loaded pages into an off-screen Image and checks for colours in the pixels read back. The
 * pages include text, links, pictures, form controls, an open select menu, a copy selection, a WML
 * card and theme changes. draw runs the painting on the MIDlet's event thread through Emu.onUi and
 * only then reads the pixels. The has helpers look for one colour inside a box of the view. The
 * other tests check that themes and brightness survive a restart, and that a theme package can be
 * installed and removed. The last test checks the row that a menu tap hits.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Drawing: the page renderer and the themes, read back from the pixels of an Image. */
public class DrawTest {
	/**
	 * The image is first filled with the painter's background, so areas the renderer leaves
	 * untouched still hold a known colour.
	 */
	static int[] draw(final HtmlDocument d) {
		final Image img = Image.createImage(d.viewWidth, d.viewHeight);
		Emu.onUi(new Runnable() {
			public void run() {
				Graphics g = img.getGraphics();
				g.setColor(Palette.getWidgetPainter().getBackground());
				g.fillRect(0, 0, d.viewWidth, d.viewHeight);
				Palette.getRenderer().paint(g, d);
			}
		});
		int[] px = new int[d.viewWidth * d.viewHeight];
		img.getRGB(px, 0, d.viewWidth, 0, 0, d.viewWidth, d.viewHeight);
		return px;
	}

	/** True when colour c is drawn somewhere in the node's box (view coordinates). */
	static boolean has(int[] px, HtmlDocument d, int x, int y, int w, int h, int c) {
		// The box is clipped to the view, so a node partly off screen is searched only where it is
		// visible.
		for (int j = Math.max(0, y); j < Math.min(d.viewHeight, y + h); j++) {
			for (int i = Math.max(0, x); i < Math.min(d.viewWidth, x + w); i++) {
				// Only the low 24 bits are compared, because getRGB returns pixels with an alpha
				// byte in front.
				if ((px[j * d.viewWidth + i] & 0xffffff) == (c & 0xffffff)) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean has(int[] px, HtmlDocument d, WmlElement e, int c) {
		// Adds scrollTop to the node's document y to get the view y that the pixel array uses.
		return has(px, d, e.x, e.y + d.scrollTop, e.width, e.height, c);
	}

	static byte[] png() throws Exception {
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(12, 12, java.awt.image.BufferedImage.TYPE_INT_RGB);
		// Paints all 144 pixels of the 12 by 12 picture red, with i % 12 as the column and i / 12
		// as the row.
		for (int i = 0; i < 144; i++) {
			b.setRGB(i % 12, i / 12, 0xff0000);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(b, "png", o);
		return o.toByteArray();
	}

	@Test
	public void drawsTextLinksImagesControlsMenuAndSelection() throws Exception {
		final BrowserController bc = PageTest.bc();
		Emu.onUi(new Runnable() {
			public void run() {
				// Uses Standard colours at full brightness, so the expected colours taken from the
				// painter match the pixels.
				Theme.setIndex(0);
				Theme.setBrightness(10);
			}
		});
		PageTest.serve("/d/red.png", "image/png", png());
		PageTest.html("/d/p", "Draw", "<p>Plain words here</p><a href='/d/x'>Go there</a><br/><img src='red.png' alt='a red square'/> after <img src='none.png' alt='gone'/>"
				+ "<form action='/f'><input type='text' name='q' value='abc'/><select name='s'><option>One</option><option>Two</option></select></form>");
		final HtmlDocument d = PageTest.open(bc, "/d/p", "Draw");
		final WmlElement img = PageTest.find(d, 36, null);
		final String key = ResourceCache.resolve("red.png", d.url);
		assertTrue("image cached", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				CacheEntry c = SessionManager.getInstance().urlCache.find(key);
				return c != null && c.data != null;
			}
		}, 10000));
		// no width and height: laid out at the picture's own size once it has arrived, the text after it moved
		assertTrue("image at its own size", Emu.waitFor(new Emu.Cond() {
			public boolean ok() {
				return img.width == 12 && img.height == 12;
			}
		}, 10000));
		// 14 is the 12-pixel picture width plus a 2-pixel gap before the text that follows it.
		assertEquals(img.x + 14, PageTest.find(d, 1, " after ").x);
		// In node order the missing picture comes two places after the red one, with the " after "
		// text between them.
		WmlElement gone = (WmlElement) d.tree.nodes.elementAt(d.tree.nodes.indexOf(img) + 2);
		// The alt box is the width of the alt text plus 4.
		assertEquals("a picture that never arrives keeps its alt box", Settings.getFont(d.fontSize).stringWidth("gone") + 4, gone.width);
		WidgetPainter wp = Palette.getWidgetPainter();
		WmlElement text = PageTest.find(d, 1, "Plain words here");
		final WmlElement link = PageTest.find(d, 3, "Go there");
		Emu.onUi(new Runnable() {
			public void run() {
				d.setFocus(link);
			}
		});
		int[] px = draw(d);
		assertTrue("text", has(px, d, text, wp.getForeground()));
		assertTrue("focused link on the cursor colour", has(px, d, link, wp.pickCursorColor(true, false, false, true)));
		assertTrue("image from the cache", has(px, d, img, 0xff0000));
		WmlElement field = PageTest.find(d, 30, "q");
		assertTrue("text field text", has(px, d, field, wp.getForeground()));

		// The open select menu is drawn where menuBounds says, with the highlighted option.
		final SelectNode s = (SelectNode) PageTest.find(d, 22, "s");
		Emu.onUi(new Runnable() {
			public void run() {
				d.setFocus(s);
				s.visibleCount = 2;
				s.itemHeight = 18;
				s.highlightIndex = 1;
				// The select gets a 2-row, 18-pixel menu with its second option highlighted, and
				// mode 102 draws it open.
				d.mode = 102;
			}
		});
		px = draw(d);
		assertTrue(s.menuBounds.width > 0 && s.menuBounds.y >= s.y + s.height);
		// This palette entry is the colour that marks the highlighted row, so only the second
		// 18-pixel row may contain it.
		int mark = WidgetPainter.createPalette(0)[18];
		assertTrue("highlighted option", has(px, d, s.menuBounds.x, s.menuBounds.y + 18 + d.scrollTop, s.menuBounds.width, 18, mark));
		assertFalse(has(px, d, s.menuBounds.x, s.menuBounds.y + d.scrollTop, s.menuBounds.width, 18, mark));

		// Easy Copy: the selection from the anchor to the caret is on the accent colour.
		final int n = d.tree.nodes.indexOf(text);
		Emu.onUi(new Runnable() {
			public void run() {
				d.mode = 101;
				d.anchorNode = n;
				d.anchorLine = 0;
				d.anchorOffset = 0;
				d.caretNode = n;
				d.caretLine = 0;
				d.caretOffset = 5;
			}
		});
		px = draw(d);
		assertTrue("selection", has(px, d, text, wp.getAccentColor()));
		assertTrue("caret", has(px, d, text, wp.getHighlightColor()));
		Emu.onUi(new Runnable() {
			public void run() {
				// Clears the selection so that later draws of this document show none.
				d.anchorNode = -1;
				d.caretNode = -1;
			}
		});

		// A WML deck is drawn the same way.
		PageTest.wml("/d/w", "<card id='c' title='Deck'><p>Card text<br/><select name='v'><option>A</option></select></p></card>");
		HtmlDocument w = PageTest.open(bc, "/d/w", "Deck");
		px = draw(w);
		assertTrue("card text", has(px, w, PageTest.find(w, 1, "Card text"), wp.getForeground()));
		assertTrue("select with its option", has(px, w, PageTest.find(w, 22, "v"), wp.getForeground()));
	}

	@Test
	public void nightThemeBrightnessAndFullScreenAreKept() throws Exception {
		final TabbedPageScreen t = Emu.waitForTabs();
		final HtmlDocument d = Emu.doc(t.getCurrentPage().content);
		// Night Mode from the theme list (menu 157, shortcut 1), the 40% brightness step (menu 156, index 2), Full Screen (1).
		Emu.onUi(new Runnable() {
			public void run() {
				// Selects Standard and full brightness first, so the "day" pixel is a known
				// starting point.
				t.onRangeChanged(157, 0);
				t.controller.setZoomLevel((byte) 10);
			}
		});
		int day = draw(d)[0] & 0xffffff;
		Emu.onUi(new Runnable() {
			public void run() {
				t.onRangeChanged(157, 1);
			}
		});
		int night = draw(d)[0] & 0xffffff;
		assertEquals(WidgetPainter.createPalette(1)[0], night);
		assertTrue(night != day);
		Emu.onUi(new Runnable() {
			public void run() {
				t.onRangeChanged(156, 2);
				if (!t.fullScreen) {
					t.onRangeChanged(1, -1);
				}
			}
		});
		assertEquals(4, Settings.zoomLevel);
		int dim = draw(d)[0] & 0xffffff;
		// Each channel is scaled by 4/10 with integer division, as Theme.scale does; for example a
		// channel of 200 becomes 80.
		assertEquals(((night >> 16) * 4 / 10) << 16 | ((night >> 8 & 255) * 4 / 10) << 8 | (night & 255) * 4 / 10, dim);
		assertEquals(1, t.viewMode);

		// All three survive a restart.
		Emu.restart();
		final TabbedPageScreen t2 = Emu.waitForTabs();
		try {
			assertEquals(1, Theme.getIndex());
			assertEquals(4, Theme.getBrightness());
			assertEquals(1, t2.viewMode);
			// In full screen the content area is 8 pixels shorter than the canvas.
			assertEquals(t2.canvas.getHeight() - 8, t2.contentBounds.height);
		} finally {
			Emu.onUi(new Runnable() {
				public void run() {
					// Puts back Standard colours, full brightness and normal view, so the tests
					// that follow start from the defaults.
					t2.onRangeChanged(157, 0);
					t2.controller.setZoomLevel((byte) 10);
					if (t2.fullScreen) {
						t2.onRangeChanged(1, -1);
					}
				}
			});
		}
		assertEquals(2, t2.viewMode);
		assertEquals(0, Theme.getIndex());
	}

	@Test
	public void installedThemeIsStoredUsedAndRemoved() throws Exception {
		Emu.waitForTabs();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		java.io.DataOutputStream o = new java.io.DataOutputStream(b);
		o.writeUTF("Blue");
		// The package matches the format install reads: a UTF name, a short colour count, one int
		// colour, then an image count of 0.
		o.writeShort(1);
		o.writeInt(0x123456);
		o.writeByte(0);
		final byte[] pack = b.toByteArray();
		final boolean[] ok = new boolean[2];
		Emu.onUi(new Runnable() {
			public void run() {
				ok[0] = Theme.install(pack, Theme.idOf("http://x/theme?id=77"));
			}
		});
		assertTrue(ok[0]);
		assertTrue(Theme.isInstalled(77));
		// The first installed slot becomes list index 2, after the two presets, and that index is
		// stored under key 65538.
		assertEquals(2, Theme.getIndex());
		assertEquals(2, RecordStore2.instance().readInt(65538));
		assertEquals("Blue", Theme.getInstalledNames()[0]);
		// The colour is unchanged only at brightness step 10, where scale leaves each channel as
		// it is.
		assertEquals(0x123456, Theme.colors[0]);
		Emu.onUi(new Runnable() {
			public void run() {
				ok[1] = Theme.remove(2);
			}
		});
		assertTrue(ok[1]);
		assertFalse(Theme.isInstalled(77));
		// Removing the theme in use falls back to Standard (0), and the presets at 0 and 1 cannot
		// be removed.
		assertEquals(0, Theme.getIndex());
		assertFalse(Theme.remove(0));
	}

	/** A tap on a row of a long (scrolling) menu runs the row painted there, up to its last pixel. */
	@Test
	public void menuTapHitsThePaintedRow() throws Exception {
		Emu.waitForTabs();
		final int[] got = { -1 };
		final ListPanel menu = new ListPanel(Emu.canvas());
		PairListener l = new PairListener() {
			public void onRangeChanged(int a, int b) {
				got[0] = a;
			}
		};
		for (int i = 0; i < 30; i++) {
			menu.addItem(new MenuItem("Item " + i, 100 + i, l, 0));
		}
		menu.setPosition(0, 0);
		// pad and row are the menu's padding and row height, recomputed here from the current font
		// size.
		int pad = 2 + Settings.fontSize, row = Theme.getFont().getHeight() + pad;
		// the last pixel of the sixth row's highlight
		final int y = pad + 6 * row + 6 - 1;
		Emu.onUi(new Runnable() {
			public void run() {
				menu.handleEvent(new InputEvent(260, 10, y));
				menu.handleEvent(new InputEvent(262, 10, y));
			}
		});
		// The sixth row is index 5, and its code is 100 + 5.
		assertEquals(105, got[0]);
	}
}
