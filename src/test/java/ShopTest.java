/*
 * Starts the MIDlet in the headless emulator, then replaces the game's shared Graphics with one
 * that logs each string drawn, so tests read the screen as text. Each key press goes through the
 * emulator's display and is followed by a 300 ms wait for the game loop. Tests then check game
 * fields, shop fields and record stores. Sending SMS reaches the fake payingSms connection only
 * while a test registers it, and failedSendKeepsGoldAndBackReturnsToGood relies on sending failing
 * without it. Every test starts from the game screen and ends with the fake connection removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/** Starts the MIDlet in MicroEmulator's headless phone and drives the game screen with key presses. */
public class ShopTest
{
	/**
	 * These codes match GameScreen: UP and DOWN are its nav keys and FIRE is a select key.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;
	/** Every string the game draws. */
	static final List<String> drawn = new ArrayList<>();
	/** Every SMS sent through the paying connection, as "address|text". */
	static final List<String> sent = new ArrayList<>();
	/** A paying SMS connection, handed in only by tests that buy. */
	static final ConnectorAdapter payingSms = new ConnectorAdapter()
	{
		public Connection open(String name, int mode, boolean timeouts)
		{
			Map<String, Object> message = new HashMap<>();
			// The TextMessage proxy stores each setX argument under the method's name and answers
			// getX from the matching setX, so send can read the address and text back.
			Object msg = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { javax.wireless.messaging.TextMessage.class },
					(p, m, a) -> m.getName().startsWith("set") ? message.put(m.getName(), a[0]) : message.get(m.getName().replace("get", "set")));
			return (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { javax.wireless.messaging.MessageConnection.class },
					(p, m, a) ->
					{
						// send logs "address|text". newMessage returns this open call's single
						// message, and every other method returns null.
						if (m.getName().equals("send")) sent.add(message.get("setAddress") + "|" + message.get("setPayloadText"));
						return m.getName().equals("newMessage") ? msg : null;
					});
		}
	};

	static GameScreen game;
	static SmsPurchaseMenu shop;

	@BeforeClass
	public static void start()
	{
		// Loading the MIDlet with the system class loader lets the test read GameScreen.instance
		// and the other statics directly.
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" });
		waitFor(() -> GameScreen.instance != null && GameScreen.instance.state == -10);
		game = GameScreen.instance;
		shop = SmsPurchaseMenu.getInstance(game);
		Graphics2D canvas = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB).createGraphics();
		canvas.setClip(0, 0, 240, 320);
		// Frames drawn before this swap are not logged. From here on, each drawString is recorded
		// and then drawn into a 240 by 320 image.
		GameScreen.graphics = new J2SEDisplayGraphics(canvas, null)
		{
			public void drawString(String s, int x, int y, int anchor)
			{
				synchronized (drawn)
				{
					drawn.add(s);
				}
				super.drawString(s, x, y, anchor);
			}
		};
	}

	@Before
	public void toGameScreen()
	{
		// BACK is pressed at most five times, so a test left deep in the shop cannot hang the next
		// one.
		for (int i = 0; i < 5 && game.state != -10; i++)
			press(BACK);
	}

	@After
	public void noPayingSms()
	{
		ImplFactory.unregistedGCF("sms", payingSms);
		sent.clear();
	}

	static void waitFor(BooleanSupplier condition)
	{
		// Polls every 50 ms for about 2 seconds, then fails with what was drawn and sent.
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++)
			sleep(50);
		assertTrue("timed out: " + drawnSoFar() + " sent " + sent, condition.getAsBoolean());
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	static void press(int key)
	{
		// The 300 ms wait spans several 50 ms frames, so the loop has taken the key and redrawn.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		sleep(300);
	}

	/** What the game draws over the next frames. */
	static String screen()
	{
		synchronized (drawn)
		{
			// Clearing first limits the result to strings drawn in the next 300 ms.
			drawn.clear();
		}
		sleep(300);
		return drawnSoFar();
	}

	static String drawnSoFar()
	{
		synchronized (drawn)
		{
			return String.join("\n", drawn);
		}
	}

	/** The shop's description and fee text, all pages. */
	static String text()
	{
		return String.join("", shop.items);
	}

	/** Turns the pages to the last one, then selects: asks to confirm. */
	static void confirm()
	{
		// FIRE turns the page while pages remain, and on the last page it selects.
		while (shop.pageNum < shop.itemRects.length - 1)
			press(FIRE);
		press(FIRE);
	}

	/** Buys the shown good: confirms, then sends its messages one per press. */
	static void buy(int messages)
	{
		ImplFactory.registerGCF("sms", payingSms);
		confirm();
		screen();
		for (int i = 0; i < messages; i++)
			press(FIRE);
		// Waiting for the save notice to go ensures the shop has finished before the test
		// continues.
		waitFor(() -> drawnSoFar().contains("保存游戏成功。"));
		waitFor(() -> !screen().contains("保存游戏成功。"));
	}

	@Test
	public void startShowsGameScreen()
	{
		String s = screen();
		assertTrue(s, s.contains("金:" + game.gold));
		assertTrue(s, s.contains("背包" + game.counters[0]));
		assertTrue(s, s.contains("计数:"));
	}

	@Test
	public void shopListShowsGoodsDescriptionAndFee()
	{
		press('1');
		assertEquals(-40, game.state);
		String s = screen();
		for (String t : new String[] { "短信商城", "购买200000金", "购买50000金", "扩充背包", "<<  1/" + shop.itemRects.length + "页  >>" })
			assertTrue(t, s.contains(t));
		assertTrue(text(), text().startsWith("短信点播，有钱使得鬼推磨"));
		assertTrue(text(), text().contains("信息费1元/条，共4条，合计4元"));
	}

	@Test
	public void singleGoodPagesShowTheirGood()
	{
		String titles[] = { "等级上限", "战斗复活", "正版验证", "扩充背包" };
		for (int i = 0; i < titles.length; i++)
		{
			press('2' + i);
			assertEquals(-40, game.state);
			assertTrue(titles[i], screen().contains(titles[i]));
			// The third good's total is 4 and the others' total is 2.
			assertTrue(text(), text().contains("合计" + (i == 2 ? 4 : 2) + "元"));
			press(BACK);
		}
	}

	@Test
	public void browseMovesCursorAndTurnsPages()
	{
		press('1');
		press(DOWN);
		assertTrue(text(), text().contains("出门冒险没钱怎么行") && text().contains("共2条，合计2元"));
		press(UP);
		assertTrue(text(), text().contains("一次性投资更超值") && text().contains("共4条，合计4元"));
		Font small = shop.font;
		// The large font stretches the description to two pages. A second FIRE on the last page
		// selects instead of turning, so pageNum stays 1.
		shop.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		try
		{
			assertTrue(screen().contains("<<  1/2页  >>"));
			press(FIRE);
			assertEquals(1, shop.pageNum);
			assertTrue(screen().contains("<<  2/2页  >>"));
			press(FIRE);
			assertEquals(1, shop.pageNum);
		}
		finally
		{
			shop.font = small;
		}
	}

	@Test
	public void buyGoldSendsEachMessageThenGrants() throws Exception
	{
		int gold = game.gold, potions = game.bag[0][1], bumps = game.counters[1];
		press('1');
		ImplFactory.registerGCF("sms", payingSms);
		confirm();
		assertTrue(screen().contains("您已经发送0条短信，还需发送4条短信。"));
		// Each of the first three presses sends one message and grants nothing yet.
		for (int i = 1; i < 4; i++)
		{
			press(FIRE);
			int paid = i;
			waitFor(() -> sent.size() == paid);
			assertEquals(gold, game.gold);
		}
		screen();
		press(FIRE);
		assertEquals(4, sent.size());
		for (String m : sent)
			assertEquals("sms://1066406084|4060844", m);
		waitFor(() -> game.gold == gold + 200000);
		assertEquals(potions + 4, game.bag[0][1]);
		assertEquals(bumps + 3, game.counters[1]);
		waitFor(() -> drawnSoFar().contains("保存游戏成功。"));
		RecordStore save = RecordStore.openRecordStore("save", false);
		// Gold is the first int of the save record.
		assertEquals(game.gold, new DataInputStream(new ByteArrayInputStream(save.getRecord(1))).readInt());
		save.closeRecordStore();
		for (String t : new String[] { "购买已成功！", "自动保存游戏。", "保存游戏成功。" })
			assertTrue(t, drawnSoFar().contains(t));
		waitFor(() -> !screen().contains("保存游戏成功。"));
		assertEquals(-40, game.state);
		assertTrue(screen().contains("短信商城"));
	}

	@Test
	public void failedSendKeepsGoldAndBackReturnsToGood()
	{
		int gold = game.gold;
		press('1');
		confirm();
		press(FIRE);
		assertTrue(screen().contains("信息发送失败！"));
		assertEquals(gold, game.gold);
		press(BACK);
		assertEquals(-40, game.state);
		assertFalse(screen().contains("信息发送失败！"));
	}

	@Test
	public void resumeReadsSentMessagesBackFromRecordStore() throws Exception
	{
		press('1');
		ImplFactory.registerGCF("sms", payingSms);
		confirm();
		press(FIRE);
		press(BACK);
		press(BACK);
		// After one message is paid and the shop is left, the count is stored as the text "1", so
		// reopening resumes at 1 of 4.
		RecordStore rs = RecordStore.openRecordStore("HavePayFeeSMSCnt0", false);
		assertEquals("1", new String(rs.getRecord(1), "UTF-8"));
		rs.closeRecordStore();
		press('1');
		confirm();
		assertTrue(screen().contains("您已经发送1条短信，还需发送3条短信。"));
		int gold = game.gold;
		for (int i = 0; i < 3; i++)
			press(FIRE);
		waitFor(() -> game.gold == gold + 200000);
		rs = RecordStore.openRecordStore("HavePayFeeSMSCnt0", true);
		// Finishing the purchase removes the stored count.
		assertEquals(0, rs.getNumRecords());
		rs.closeRecordStore();
	}

	@Test
	public void bagFullOnlyShowsNotice()
	{
		press('5');
		// The save persists across tests, so this buys only if capacity is not yet 60. After that,
		// the good shows just the limit notice.
		if (game.counters[0] != 60) buy(2);
		assertEquals(60, game.counters[0]);
		assertEquals(-10, game.state);
		press('5');
		confirm();
		assertTrue(screen().contains("背包容量已经达到最大上限"));
		waitFor(() -> !screen().contains("背包容量已经达到最大上限"));
		press(BACK);
		assertEquals(-10, game.state);
	}

	@Test
	public void backLeavesShopAndClearsClosingOnRevivePage()
	{
		press('3');
		// Opening index 2 sets closing, and BACK out of that page clears it.
		assertTrue(game.closing);
		press(BACK);
		assertEquals(-10, game.state);
		assertFalse(game.closing);
		press('1');
		confirm();
		press(BACK);
		assertEquals(-40, game.state);
		press(BACK);
		assertEquals(-10, game.state);
	}

	@Test
	public void singleGoodsGrantAndReturnToGameScreen()
	{
		int gold = game.gold;
		// The slot-5 item shows that this purchase empties the bag before putting 4 into slot 3.
		game.addItem(0, 5, 1);
		press('3');
		buy(2);
		assertEquals(gold + 50000, game.gold);
		assertEquals(0, game.bag[0][5]);
		assertEquals(4, game.bag[0][3]);
		assertFalse(game.closing);
		assertEquals(-10, game.state);
		press('2');
		buy(2);
		assertEquals(1, game.counters[2]);
		press('4');
		buy(4);
		assertEquals(10, game.counters[3]);
		assertEquals(-10, game.state);
	}
}
