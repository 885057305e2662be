/*
 * Runs the game loop on its own thread. Each 50 ms frame takes the last pressed key and does one
 * of two things: while state is -40 it hands the key to the shop menu, and otherwise it draws the
 * game screen, where keys '1' to '5' open the shop at index 0 to 4. Keys arrive on the UI thread
 * through keyPressed and are handed over by the synchronized takeKey. All drawing goes to the
 * shared off-screen Graphics through static helpers that pick colours from the palette. Gold,
 * counters and bag are read from the "save" record when the screen is built and written back in
 * the same order by closeMenu.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** 游戏画面:游戏循环、按键、绘制、物品和存档 */
public final class GameScreen extends GameCanvas implements Runnable
{
	/** 正在运行的画面 */
	public static GameScreen		instance;
	/** 显示提示框的画面 */
	public static GameScreen		ui;
	/** 离屏画布 */
	public static Graphics			graphics;
	/** 游戏字体 */
	public static Font				font		= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** 调色板 */
	private static final int		palette[]	=
												{ 0x402848, 0xFFE070, 0x281830, 0xFFFFFF, 0x808080, 0xC04040, 0x40C040, 0x4040C0, 0xFFD700,
			0x000000, 0xA0A0A0, 0xFF8000, 0xF0E8D0 };
	/** 当前按键 */
	private static int				key;
	/** 游戏状态:-10游戏画面,-40短信商城 */
	public int						state;
	/** 画面id */
	public byte						screenId;
	/** 图标,[0]为光标 */
	public Image					icons[];
	/** 计数器:[0]背包容量,[1]分次购买金币的次数,[2]等级上限已开启,[3]正版验证 */
	public int						counters[]	= { 30, 0, 0, 0 };
	/** 金钱 */
	public int						gold;
	/** 全军覆没,游戏即将结束 */
	public boolean					closing;
	/** 背包:[种类][编号]的数量 */
	public int						bag[][]		= new int[1][8];
	/** 提示文字 */
	private String					toast;
	/** 提示剩余的帧数 */
	private int						toastTime;

	/** 创建画面并读取存档 */
	public GameScreen()
	{
		// Passing false keeps key events flowing to keyPressed, the only place the key is set.
		super(false);
		setFullScreenMode(true);
		// The static fields let the shop and the static draw helpers reach this screen.
		// getGraphics gives the off-screen buffer that flushGraphics later shows.
		instance = ui = this;
		graphics = getGraphics();
		try
		{
			icons = new Image[] { Image.createImage("/icon0.png") };
			byte data[] = SmsPurchaseMenu.readRecord("save");
			if (data != null)
			{
				// The record holds 13 ints: gold, the four counters, then the eight slots of
				// bag[0]. A shorter record throws EOFException partway, which leaves the fields
				// read so far set and the rest at their defaults.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				gold = in.readInt();
				for (int i = 0; i < counters.length; i++)
					counters[i] = in.readInt();
				for (int i = 0; i < bag[0].length; i++)
					bag[0][i] = in.readInt();
			}
		}
		catch (final Exception e)
		{
			// A missing icon or an unreadable save only prints the trace, so the screen still
			// starts with whatever was read before the failure.
			e.printStackTrace();
		}
	}

	/** 游戏循环:商城打开时交给商城,否则为游戏画面 */
	public void run()
	{
		while (true)
		{
			int k = takeKey();
			if (state == -40)
			{
				SmsPurchaseMenu menu = SmsPurchaseMenu.getInstance(this);
				if (k != 0) menu.onKey(k);
				// 返回后商城已关闭
				if (state == -40) menu.update();
				if (state == -40) menu.draw();
			}
			else
			{
				// The key maps to shop index 0 to 4; for example '3' gives index 2.
				if (k >= '1' && k <= '5')
				{
					// 战斗复活只在全军覆没时出现
					if (k == '3') closing = true;
					SmsPurchaseMenu.getInstance(this).open(k - '1', true);
				}
				drawGame();
			}
			try
			{
				// This paces the loop at about 20 frames per second, plus drawing time.
				Thread.sleep(50);
			}
			catch (final InterruptedException e)
			{
			}
		}
	}

	/** 游戏画面:金钱、背包和计数器 */
	private void drawGame()
	{
		fillScreen(palette[2], 0, 0, 240, 320);
		drawTitleBar(0, 19);
		drawText("游戏", 120, 1, Graphics.TOP | Graphics.HCENTER, 8, 0);
		drawText("金:" + gold, 10, 30, Graphics.TOP | Graphics.LEFT, 3, 0);
		// Only non-empty slots are listed, as index x count; slot 1 holding 4 adds " 1x4".
		StringBuffer sb = new StringBuffer("背包" + counters[0] + ":");
		for (int i = 0; i < bag[0].length; i++)
			if (bag[0][i] > 0) sb.append(' ').append(i).append('x').append(bag[0][i]);
		drawTextLine(sb.toString(), 10, 50, 3, 0);
		drawCounters(3, null, counters.length);
		if (closing) drawText("全军覆没", 120, 110, Graphics.TOP | Graphics.HCENTER, 5, 0);
		drawText("按1-5打开短信商城", 120, 150, Graphics.TOP | Graphics.HCENTER, 12, 0);
		refresh(false, false);
	}

	/** 切换到指定画面 */
	public void setScreen(int id)
	{
		state = id;
		screenId = (byte)id;
		// Dropping a pending key stops a press made on the old screen from acting on the new one.
		clearKeys();
	}

	protected synchronized void keyPressed(int keyCode)
	{
		key = keyCode;
	}

	/** 取出本帧的按键,每次按下只响应一次 */
	private synchronized int takeKey()
	{
		// Reading and resetting under the same lock as keyPressed returns each press once. If two
		// presses come before a frame, only the later one is kept.
		int k = key;
		key = 0;
		return k;
	}

	/** 清除还没响应的按键 */
	public static void clearKeys()
	{
		key = 0;
	}

	/** 上下键 */
	public static boolean isNavKey(int key)
	{
		return key == -1 || key == -2;
	}

	/** 确定键:中间键或左软键 */
	public static boolean isSelectKey(int key)
	{
		return key == -5 || key == -6;
	}

	/** 按上下键移动光标:cursor[0]当前项,cursor[1]首个可见项,rows为可见行数 */
	public void moveCursor(byte cursor[], int min, int count, int rows, int key)
	{
		// Moves wrap around. With min 0, count 5 and rows 3, DOWN from 4 goes to 0 and scrolls
		// cursor[1] back to 0. UP from 0 goes to 4 and sets cursor[1] to 4-3+1=2, so item 4 is the
		// last visible row. Any key other than -1 moves down.
		int last = min + count - 1;
		if (key == -1) cursor[0] = (byte)(cursor[0] > min ? cursor[0] - 1 : last);
		else cursor[0] = (byte)(cursor[0] < last ? cursor[0] + 1 : min);
		if (cursor[0] < cursor[1]) cursor[1] = cursor[0];
		else if (cursor[0] >= cursor[1] + rows) cursor[1] = (byte)(cursor[0] - rows + 1);
	}

	/** 按像素宽度把文字切分成行 */
	public StringBuffer[] wrapText(String text, int width)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int w = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			w += font.charWidth(c);
			// A line breaks before the character that overflows width, but never while the line is
			// empty, so a character wider than width still gets its own line. Empty text gives one
			// empty line.
			if (w > width && line.length() > 0)
			{
				lines.addElement(line);
				line = new StringBuffer();
				w = font.charWidth(c);
			}
			line.append(c);
		}
		lines.addElement(line);
		StringBuffer result[] = new StringBuffer[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** 用RGB颜色填充区域 */
	public static void fillScreen(int color, int x, int y, int w, int h)
	{
		graphics.setColor(color);
		graphics.fillRect(x, y, w, h);
	}

	/** 标题栏 */
	public static void drawTitleBar(int y, int h)
	{
		fillScreen(palette[9], 0, y, 240, h);
	}

	/** 边框,style为调色板颜色 */
	public static void drawFrame(int x, int y, int w, int h, int style)
	{
		graphics.setColor(palette[style]);
		graphics.drawRect(x, y, w - 1, h - 1);
	}

	/** 选择条,style为调色板颜色 */
	public static void drawSelector(int x, int y, int w, int h, int arc, int style)
	{
		graphics.setColor(palette[style]);
		graphics.fillRoundRect(x, y, w, h, arc, arc);
	}

	/** 按锚点和翻转方式画图片 */
	public static void drawImage(Image img, int x, int y, int anchor, int transform)
	{
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** 文字,color为调色板下标,style为字体风格 */
	public static void drawText(String text, int x, int y, int anchor, int color, int style)
	{
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL));
		graphics.setColor(palette[color]);
		graphics.drawString(text, x, y, anchor);
	}

	/** 左上对齐的一行文字 */
	public void drawTextLine(String text, int x, int y, int color, int style)
	{
		drawText(text, x, y, Graphics.TOP | Graphics.LEFT, color, style);
	}

	/** 滚动条:pos为当前项,max为最后一项 */
	public void drawScrollBar(int x, int y, int h, int pos, int max)
	{
		graphics.setColor(palette[3]);
		graphics.drawLine(x, y, x, y + h);
		// The 8-pixel thumb moves from y to y+h-8 as pos goes from 0 to max. max must not be 0, or
		// the integer division throws.
		graphics.fillRect(x - 2, y + (h - 8) * pos / max, 5, 8);
	}

	/** 显示前count个计数器,values为null时显示玩家的计数器 */
	public void drawCounters(int color, int values[], int count)
	{
		if (values == null) values = counters;
		StringBuffer sb = new StringBuffer("计数:");
		for (int i = 0; i < count; i++)
			sb.append(' ').append(values[i]);
		drawText(sb.toString(), 10, 70, Graphics.TOP | Graphics.LEFT, color, 0);
	}

	/** 以y为中心的消息框 */
	public void showMessage(String msg, int y, int style)
	{
		StringBuffer lines[] = wrapText(msg, 190);
		// The height fits every wrapped line plus 5 pixels above and below, and the box is centred
		// on y.
		int h = lines.length * font.getHeight() + 10;
		fillScreen(palette[0], 20, y - h / 2, 200, h);
		drawFrame(20, y - h / 2, 200, h, 1);
		for (int i = 0; i < lines.length; i++)
			drawText(lines[i].toString(), 120, y - h / 2 + 5 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER, 3, style);
	}

	/** 显示一段时间的提示,time为-1时为默认时间 */
	public void showToast(String msg, int time)
	{
		toast = msg;
		// An argument of -1 gives 20, meaning the toast stays for 20 refresh calls.
		toastTime = (time == -1) ? 20 : time;
	}

	/** 提示显示中 */
	public boolean isBusy()
	{
		return toastTime > 0;
	}

	/** 画软键文字和提示,再把离屏画布显示出来 */
	public void refresh(boolean drawTop, boolean drawBot)
	{
		if (drawTop) drawText("确定", 2, 318, Graphics.BOTTOM | Graphics.LEFT, 3, 0);
		if (drawBot) drawText("返回", 238, 318, Graphics.BOTTOM | Graphics.RIGHT, 3, 0);
		if (toastTime > 0)
		{
			// Each refresh counts down one frame and draws the toast over everything else before
			// flushing.
			toastTime--;
			showMessage(toast, 160, 0);
		}
		flushGraphics();
	}

	/** 把物品放进背包 */
	public void addItem(int type, int id, int count)
	{
		// type must be 0, the only row, and id 0 to 7, or the array access throws.
		bag[type][id] += count;
	}

	/** 清空背包 */
	public static void resetItems()
	{
		for (int i = 0; i < instance.bag.length; i++)
			for (int j = 0; j < instance.bag[i].length; j++)
				instance.bag[i][j] = 0;
	}

	/** 复活后解除全军覆没 */
	public static void resetStages()
	{
		instance.closing = false;
	}

	/** 关闭游戏菜单时自动保存金钱、计数器和背包 */
	public void closeMenu()
	{
		try
		{
			// This writes the same 13-int layout the constructor reads, and a failed write only
			// prints the trace.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(gold);
			for (int i = 0; i < counters.length; i++)
				out.writeInt(counters[i]);
			for (int i = 0; i < bag[0].length; i++)
				out.writeInt(bag[0][i]);
			SmsPurchaseMenu.writeRecord("save", bytes.toByteArray());
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
}
