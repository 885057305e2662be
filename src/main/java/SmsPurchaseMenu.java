/*
 * Runs an in-game SMS shop: open() puts the game into state -40, picks a product list from
 * menuTable and calls loadKind, which loads that product's billing data from per-product
 * RecordStores or fetches it from SmsInfoFactory. draw() renders the list, the paged description
 * with the fee notice and a stage message; onKey() moves the cursor, turns pages and confirms;
 * update() advances m_stage once per frame. Each confirmation sends one SMS. After a partial send
 * the count is saved, so a restarted purchase resumes where it stopped. After the last send the
 * product is granted and its records are deleted. m_stage drives the flow: -1 browsing, 0 waiting
 * for the next confirm, 1–2 sending, 3 failed, 4–14 success countdown, 15 onward saving and
 * closing.
 */
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Singleton shop screen. All state lives in instance fields that open() and loadKind() reset for
 * each product.
 */
public final class SmsPurchaseMenu
{
	/** 单例 */
	private static SmsPurchaseMenu				instance;
	/** GameScreen引用 */
	private GameScreen							gameScreen;
	/** 各商品的指令代码 */
	public String								codes[][]				=
																		{
																				{ "01"
																				},
																				{ "01"
																				},
																				{ "03"
																				},
																				{ "03"
																				},
																				{ "06"
																				},
																				{ "04"
																				} };
	/** 发送者代码,随机选取其中一行 */
	public String								senderNumbers[][]		=
																		{
																				{ "531406030",
																						"106600000" },
																				{ "534406030",
																						"106600000" } };
	/** 发送指令的目标 */
	public String								destination;
	/** 用来随机选取发送者代码 */
	public Random								random					= new Random();
	/** 菜单标题以及各商品的名称和说明 */
	private String								menuTexts[][]			=
																		{
																				{ "短信商城"
																				},
																				{ "购买200000金",
																						"有钱使得鬼推磨，无钱寸步也难行！一次性投资更超值，立刻拥有200000金以及价值4000金的灵丹妙药。"
																				},
																				{ "购买50000金",
																						"有钱使得鬼推磨，无钱寸步也难行！出门冒险没钱怎么行，立刻拥有50000金以及价值1500金的灵丹妙药。"
																				},
																				{ "扩充背包",
																						"有太多想要的东西却感到背包空间不足吗？将背包容量扩增至最大！"
																				},
																				{ "等级上限",
																						"当前人物的等级上限为30级，开启所有人物的等级上限至60级！"
																				},
																				{ "战斗复活",
																						"胜败乃兵家常事！马上原地复活并赠送50000金币以及保驾灵药，让战斗有如神助！"
																				},
																				{ "正版验证",
																						"一次性永久开启后续所有游戏内容，并赠送10000金，继续体验这段曲折宏大的幻想纪元。"
																				}
		};
		/** 换行后的商品说明文字 */
	private StringBuffer pages[];
	/** 只显示一个商品(没有选择列表)时的标志位 */
	private boolean								singlePage;
	/** 打开菜单前的游戏状态,-1表示没有 */
	private int									savedMenuState;
	/** 选择光标:[0]当前选项,[1]列表首个可见项 */
	private byte								cursor[]				= new byte[2];
	/** 菜单索引表:首元素为-1时只显示一个商品,否则为标题下标,其后为menuTexts的下标 */
	private byte[][]							menuTable				=
																		{
																				{ 0,
																						1,
																						2,
																						3
																				},
																				{ -1,
																						4
																				},
																				{ -1,
																						5
																				},
																				{ -1,
																						6
																				},
																				{ -1,
																						3
																				} };

	/** 列表的可见行数 */
	private byte								m_row;
	/** 打开菜单前的画面id */
	private byte								saveScreenId;
	/** 独立的菜单索引 */
	private byte								m_menuIndex;
	/** 商品种类,等于menuTexts下标减1 */
	private byte								m_kind;
	/** 菜单步骤 */
	private byte								m_stage					= -1;
	/** 每种商品:[0]单价,[1]短信条数,[2]对应计数器下标(-1表示没有) */
	private byte								store[] [] =
																		{
																				{ 1,
																						4,
																						1
																				},
																				{ 1,
																						2,
																						-1 },
																				{ 1,
																						2,
																						-1 },
																				{ 1,
																						2,
																						2 },
																				{ 0,
																						2,
																						-1 },
																				{ 1,
																						2,
																						3 } };

	/** 将文字按行存储的数组 */
	public String								items[]					= null;
	/** 每一页的起始行、行数以及单个文字的宽高 */
	public int									itemRects[][]			= null;
	/** 菜单的当前页数 */
	public int									pageNum					= 0;
	/** 菜单文字的字体 */
	public Font									font					= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Total price text per product kind, indexed by m_kind. draw() inserts it verbatim,
	 * independent of the loaded unit price and message count.
	 */
	public String								fee[]					= new String[]
																		{
																				"4",
																				"2",
																				"2",
																				"2",
																				"2",
																				"4" };
	/** 为true时忽略已保存的记录,重新获取计费信息 */
	public boolean								reloadFromStore			= false;
	/** 计费信息 */
	public SmsInfo								smsInfo;
	/** 免费短信 */
	public String								freeNumber				= null;
	/**
	 * Body of the free message. It is sent only while freeNumber is set and no message has been
	 * counted yet.
	 */
	public String								freeContent				= null;
	/** 收费短信 */
	public String								feeNumber				= null;
	/**
	 * Body used for every billed message after the optional free one.
	 */
	public String								feeContent				= null;
	/**
	 * Total message count as text. fetchConfig adds one when a free number exists, so the free
	 * message is included in the total.
	 */
	public String								feeCount				= null;
	/**
	 * Per-message price as text; parseCounters converts it into price.
	 */
	public String								unitPrice				= null;
	/**
	 * Billing notice appended to the description in draw().
	 */
	public String								feeTitle				= null;
	/**
	 * The *Data arrays hold raw UTF-8 bytes from RecordStores, one store per field, named by the
	 * field plus m_kind.
	 */
	public byte[]								freeNumberData			= null;
	public byte[]								freeContentData			= null;
	public byte[]								feeNumberData			= null;
	public byte[]								feeContentData			= null;
	public byte[]								feeCountData			= null;
	public byte[]								unitPriceData			= null;
	public byte[]								feeTitleData			= null;

	/** 已经发送短信的数量 */
	public String								havePayFeeSMSCnt		= null;
	/**
	 * Raw bytes of the saved send count. loadKind tests them for null to choose between resuming
	 * from records and fetching fresh data.
	 */
	public byte[]								havePayFeeSMSCntData;
	/** 每条短信的单价 */
	public int									price					= 0;
	/** 需要发送的短信总数 */
	public int									cntMax					= 0;
	/** 已发信息数 */
	public int									freeSMSCnt				= 0;
	/**
	 * Suffix for the progress sentence. parseCounters sets it to a free-message note when
	 * freeNumber exists, otherwise leaves it empty.
	 */
	public String								msgLeft					= "";

	/** 得到SmsPurchaseMenu实例 */
	public static SmsPurchaseMenu getInstance(GameScreen gameScreen)
	{
		// Only the first call creates the instance; the gameScreen passed on later calls is
		// ignored.
		if (instance == null) instance = new SmsPurchaseMenu(gameScreen);
		return instance;
	}

	/** SmsPurchaseMenu构造函数 */
	private SmsPurchaseMenu(GameScreen gameScreen)
	{
		this.gameScreen = gameScreen;
		instance = this;
	}

	/**
	 * Sends one SMS and returns true only if opening the connection, building the message and
	 * sending all succeed. The count is re-read from havePayFeeSMSCnt, which picks the target.
	 * Example: freeNumber set and no saved count gives 0, so the free number is used; once update
	 * stores "1", later calls use feeNumber. type and code feed only phoneNo.
	 */
	private boolean sendSms(int type, int code)
	{
		if (havePayFeeSMSCnt != null) freeSMSCnt = Integer.parseInt(havePayFeeSMSCnt);
		else freeSMSCnt = 0;
		String number = null, text = null;
		// 第一条先发免费短信
		if (freeNumber != null && freeSMSCnt == 0)
		{
			number = freeNumber;
			text = freeContent;
		}
		else
		{
			number = feeNumber;
			text = feeContent;
		}
		MessageConnection prevConn = null;
		boolean flag = false;
		// 拼出的指令没有被使用
		String fixedSender = senderNumbers[Math.abs(random.nextInt() % 2)][0];
		String phoneNo = new StringBuffer().append(fixedSender).append(codes[type][code]).toString();
		destination = number;
		messageText = text;
		String senderAddr = "";
		try
		{
			senderAddr = new StringBuffer().append("sms://").append(destination).toString();
			prevConn = (MessageConnection)Connector.open(senderAddr);
			final TextMessage msg = (TextMessage)prevConn.newMessage("text");
			msg.setAddress(senderAddr);
			msg.setPayloadText(messageText);
			// send blocks the calling thread, which is why update first spends a frame in stage 1
			// before reaching stage 2.
			prevConn.send(msg);
			prevConn.close();
			flag = true;
		}
		catch (Exception e)
		{
			// On failure the connection is closed quietly and the method returns false, so update
			// switches to stage 3.
			if (prevConn != null)
			{
				try
				{
					prevConn.close();
				}
				catch (final Exception _e)
				{
				}
			}

		}
		return flag;
	}

	/** 打开短信商城,new_screen为true时记录当前状态以便返回 */
	public final void open(final int menu_index, boolean new_screen)
	{
		// Saving the current state and screen id lets goBack restore them. Passing false stores
		// -1, which makes goBack go to state -10 instead.
		if (new_screen)
		{
			savedMenuState = gameScreen.state;
			saveScreenId = GameScreen.instance.screenId;
		}
		else
		{
			savedMenuState = -1;
		}
		gameScreen.state = -40;
		m_menuIndex = (byte)menu_index;
		// A row whose first element is -1 holds a single product. Example: menu_index 1 is {-1,4},
		// so only menuTexts[4] is shown, with no list.
		singlePage = (menuTable[m_menuIndex][0] == -1);
		m_row = 3;
		m_stage = -1;
		cursor[1] = (cursor[0] = 0);
		// Kind is the menuTexts index minus one. Example: menu 0, cursor 0 reads entry 1, giving
		// kind 0, the 200000 gold pack.
		m_kind = (byte)(menuTable[m_menuIndex][cursor[0] + 1] - 1);
		// Billing data must be loaded before draw(), which reads cntMax, unitPrice and feeTitle.
		loadKind(m_kind);
		pages = gameScreen.wrapText(this.menuTexts[menuTable[m_menuIndex][cursor[0] + 1]][1], 202);
	}

	/**
	 * Draws up to m_row list entries starting at the first visible item cursor[1] and highlights
	 * cursor[0].
	 */
	private void drawRow(final int x, final int y, final int w)
	{
		int row = cursor[1];
		// The selector sits 19 px lower for each row between the cursor and the first visible row.
		// Example: cursor {2,1} gives y+4+19.
		GameScreen.drawSelector(x, y + 4 + 19 * (cursor[0] - cursor[1]), w, 12, 12, 0);
		GameScreen.drawImage(gameScreen.icons[0], x + 23, y + 2 + 19 * (cursor[0] - cursor[1]), Graphics.TOP | Graphics.RIGHT, 0);
		while (row < cursor[1] + m_row)
		{
			// Item n of the list is menuTable entry n+1, because element 0 holds the title index.
			// The selected row uses colour 1 and the others colour 3.
			if (row < menuTable[m_menuIndex].length) GameScreen.drawText(menuTexts[menuTable[m_menuIndex][row + 1]][0], x + (w >> 1) + 5, y + (row - cursor[1]) * 19, Graphics.TOP | Graphics.HCENTER,
					(cursor[0] == row) ? 1 : 3, 0);
			row++;
		}
		// Scroll bar height is m_row*17+4, and its maximum is the last item index, length-2.
		gameScreen.drawScrollBar(x + w + 2, y, m_row * 17 + 4, cursor[0], menuTable[m_menuIndex].length - 2);
	}

	/** 在指定区域按行切分并分页显示一段文字,底部显示页码 */
	private void drawPagedText(Graphics g, final String text, final int y, final int w, final int h, final int margin, final int textTop, final int lineSpacing, final Font font)
	{
		// With null text, items and itemRects keep their values from the previous call.
		if (text == null) return;
		final int stringHeight = font.getHeight();
		// One wide CJK glyph serves as the cell width, so lines are cut by character count, not by
		// measured width. Example: w 225 and margin 16 give 193/stringWidth characters per line.
		final int stringWidth = font.stringWidth("國");
		final int widthUnit = (w - 2 * margin) / stringWidth;// 每行的字数
		final int maxRow = (h - textTop) / (stringHeight + lineSpacing);// 每页的行数
		final int len = text.length();
		// Ceiling division: 25 characters at 12 per line gives 3 lines.
		final int lineCnt = (len % widthUnit == 0) ? (len / widthUnit) : (len / widthUnit + 1);
		items = new String[lineCnt];
		int start = 0;
		for (int i = 0; i < lineCnt; i++)
		{
			items[i] = text.substring(start, Math.min(start + widthUnit, (len)));
			start += widthUnit;
		}
		final int lines = items.length;
		boolean fullPages = (lines % maxRow == 0);
		// Index of the last page. 10 lines at 5 per page gives 1 (two pages); 11 lines gives 2
		// (three pages); 0 lines gives 0 (one page).
		int maxPage = (fullPages && lines >= maxRow) ? lines / maxRow - 1 : lines / maxRow;
		int startLine = 0;
		int remEnd = lines % maxRow;
		itemRects = new int[maxPage + 1][4];
		for (int i = 0; i < itemRects.length; i++)
		{
			// 最后一页只有剩余的行
			int maxLine = (i == maxPage && !fullPages || lines == 0) ? remEnd : maxRow;
			itemRects[i][0] = startLine;// 起始行
			itemRects[i][1] = maxLine;// 本页行数
			itemRects[i][2] = stringWidth;
			itemRects[i][3] = stringHeight;
			startLine += maxRow;
		}
		// The clip is widened to the full 240x320 screen so the footer can sit at the bottom edge,
		// then it is restored afterwards.
		int oldSetX = g.getClipX();
		int oldSetY = g.getClipY();
		int oldSetW = g.getClipWidth();
		int oldSetH = g.getClipHeight();
		g.setClip(0, 0, 240, 320);
		// The footer is drawn inside this loop, so a page with no lines shows none. itemRects is
		// rebuilt on every call, and onKey reads its length when paging.
		for (int j = 0; j < itemRects[pageNum][1]; j++)
		{
			gameScreen.drawTextLine(items[itemRects[pageNum][0] + j], 19, y + textTop + j * (itemRects[pageNum][3] + lineSpacing), 12, 0);
			g.setColor(0);
			g.drawString("<<  " + (pageNum + 1) + "/" + itemRects.length + "页  >>", 120, 320, Graphics.HCENTER | Graphics.BOTTOM);
		}
		g.setClip(oldSetX, oldSetY, oldSetW, oldSetH);
	}

	/** 短信商城的绘制函数 */
	public final void draw()
	{
		GameScreen.fillScreen(0x5D344C, 0, 0, 240, 320);
		GameScreen.drawTitleBar(0, 19);
		// A single-product menu shows the product name as its title. A list menu uses menuTexts[0]
		// at the row's first element, which is 0 for menu 0.
		GameScreen.drawText(
			(menuTable[m_menuIndex][0] == -1) ? this.menuTexts[menuTable[m_menuIndex][1]][0] : this.menuTexts[0][menuTable[m_menuIndex][0]],
			120, 1, Graphics.TOP | Graphics.HCENTER, 8, 0);
		if (singlePage)
		{
			GameScreen.drawFrame(0, 20, 240, 300, 1);
		}
		else
		{
			// The list frame is 17*(m_row+1) = 68 px tall for three rows, and the description
			// frame fills the remaining 300 px.
			GameScreen.drawFrame(0, 20, 240, 17 * (m_row + 1), 1);
			GameScreen.drawFrame(0, 20 + 17 * (m_row + 1), 240, 300 - 17 * (m_row + 1), 1);
			drawRow(10, 25, 211);
		}
		String total_text = "";
		// Built from unitPrice and cntMax loaded by loadKind, plus fee[m_kind].
		String additional_string = "信息费" + unitPrice + "元/条，共" + cntMax + "条，合计" + fee[m_kind] + "元，不含通信费。点击“确定”开始享受服务，返回则不扣费。客服电话：010-12345678。";
		int leftSMSCnt = cntMax - freeSMSCnt;
		String progressText = "您已经发送" + freeSMSCnt + "条短信，还需发送" + leftSMSCnt + "条短信" + msgLeft + "。";
		// The wrapped pages are joined back into one string because drawPagedText does its own
		// line splitting.
		for (byte i = 0; i < pages.length; i++)
		{
			total_text = total_text + pages[i].toString();
		}
		total_text = "短信点播，" + total_text + additional_string + feeTitle + progressText;
		// The text starts at 20+68+5 = 93 px for three rows. This offset is used in single-product
		// mode too.
		drawPagedText(GameScreen.graphics, total_text, 5, 225, 280, 16, 20 + 17 * (m_row + 1) + 5, 3, font);

		// 状态提示
		boolean drawTop = true;
		boolean drawBot = true;
		if (m_stage > -1)
		{
			String msg = "";
			if (m_stage == 0)
			{
				msg = "您已经发送" + freeSMSCnt + "条短信，还需发送" + leftSMSCnt + "条短信。";
			}
			else if (m_stage == 1)
			{
				msg = "信息发送中...";
				drawTop = drawBot = false;
			}
			else if (m_stage == 2)
			{
				msg = "信息发送中...";
				drawTop = drawBot = false;
			}
			else if (m_stage == 3)
			{
				msg = "信息发送失败！";
				drawTop = false;
			}
			else if (m_stage > 3 && m_stage < 15 || m_stage > 23 && m_stage < 34)
			{
				msg = "购买已成功！";
				drawTop = drawBot = false;
				if (m_stage > 23 && m_stage < 34) m_stage++;
			}
			else if (m_stage == 15)
			{
				msg = "自动保存游戏。";// 自动保存
				drawTop = drawBot = false;
			}
			else if (m_stage < 23)
			{
				msg = "保存游戏成功。";
				m_stage++;
				drawTop = drawBot = false;
			}
			gameScreen.showMessage(msg, 126, 0);
		}
		gameScreen.refresh(drawTop, drawBot);
	}

	/** 每帧推进购买流程 */
	public final void update()
	{
		// Spending a frame in stage 1 lets draw show the sending message before the blocking send
		// in stage 2.
		if (this.m_stage == 1)
		{
			this.m_stage = 2;
		}
		else if (this.m_stage == 2)
		{
			final boolean isSent = getInstance(this.gameScreen).sendSms(m_kind, 0);
			m_stage = isSent ? (byte)4 : (byte)3;
			// On success the count goes up. Below cntMax, the count is stored and the stage
			// returns to 0 for the next confirm; reaching cntMax leaves stage 4 to start the grant
			// countdown. Example: with cntMax 3, the first two sends return to 0 and the third
			// stays at 4.
			if (m_stage != 3) if (++freeSMSCnt < cntMax)
			{
				havePayFeeSMSCnt = String.valueOf(freeSMSCnt);
				m_stage = 0;// 还没发完就回到待发送状态
				// The else binds to the inner if, so only kind 0 touches counters. It increments
				// counters[1] when more than two messages are required, otherwise it resets that
				// counter.
				if (m_kind == 0) if (store[m_kind][1] > 2)
				{
					GameScreen.instance.counters[store[m_kind][2]]++;
					gameScreen.drawCounters(8, GameScreen.instance.counters, 2);
					gameScreen.drawCounters(8, null, 4);
				}
				else
				{
					GameScreen.instance.counters[store[m_kind][2]] = 0;
				}
				// Persisting the count and billing fields after each partial send lets a later
				// loadKind resume rather than refetch.
				saveRecords();
			}
		}

		if (m_stage > 3 && m_stage < 15)
		{
			// Stages 4–14 advance one per frame, and the product is granted on the frame that
			// leaves 14.
			final int idx = (m_stage++ == 14) ? 1 : 0;
			if (idx != 0)
			{
				switch (m_kind)
				{
				case 0:
					gameScreen.gold += 200000;
					gameScreen.addItem(0, 1, 4);
					gameScreen.addItem(0, 3, 4);
					gameScreen.addItem(0, 7, 2);
					break;
				case 1:
					gameScreen.gold += 50000;
					gameScreen.addItem(0, 1, 2);
					gameScreen.addItem(0, 3, 2);
					break;
				case 2:
					// 60 is the value onKey checks to refuse a second purchase of this product.
					GameScreen.instance.counters[0] = 60;
					break;
				case 3:
					GameScreen.instance.counters[store[m_kind][2]] = 1;
					break;
				case 4:
					gameScreen.gold += 50000;
					GameScreen.resetItems();
					GameScreen.resetStages();
					gameScreen.addItem(0, 1, 4);
					gameScreen.addItem(0, 3, 4);
					break;
				case 5:
					GameScreen.instance.counters[store[m_kind][2]] = 10;
					break;
				default:
					break;
				}
				// Deleting the records and reloading starts the next purchase of this kind from a
				// zero count. The stage is now 15.
				deleteRecords();
				pageNum = 0;
				loadKind(m_kind);
				return;
			}
		}
		else if (m_stage == 15)
		{
			// Kind 4 keeps the menu open; the other kinds close it before the save message
			// sequence.
			if (m_kind != 4)
			{
				gameScreen.closeMenu();
				pageNum = 0;
			}
			m_stage = 16;
			return;
		}
		else if (m_stage == 23)
		{
			m_stage = -1;
			System.out.println("menu_state = " + m_menuIndex);
			// Menu 0 stays in the shop; the other menus return to the screen saved by open().
			if (m_menuIndex != 0)
			{
				goBack();
			}
			pageNum = 0;
			return;
		}
		else if (m_stage == 34)
		{
			m_stage = -1;
			pageNum = 0;
			return;
		}

	}

	/** 短信商城的按键响应 */
	public final void onKey(int key)
	{
		// Keys are ignored while the UI reports busy.
		if (GameScreen.ui.isBusy()) return;
		if (m_stage == -1 && !singlePage && GameScreen.isNavKey(key))
		{
			pageNum = 0;
			// Navigation works only while browsing a list. The page resets so the new description
			// starts at page 1.
			gameScreen.moveCursor(cursor, 0, menuTable[m_menuIndex].length - 1, m_row, key);
			pages = gameScreen.wrapText(this.menuTexts[menuTable[m_menuIndex][cursor[0] + 1]][1], 202);
			// For menu 0, whose entries are 1,2,3, menuTable at cursor equals the entry minus one,
			// giving the same kind open() computes.
			loadKind(menuTable[m_menuIndex][cursor[0]]);
			return;
		}
		// Select first turns description pages and acts only on the last page. This depends on
		// itemRects from the last draw().
		if ((m_stage == -1 || m_stage == 0) && GameScreen.isSelectKey(key))
		{
			GameScreen.clearKeys();
			if (pageNum < itemRects.length - 1)
			{
				pageNum++;
			}
			else
			{
				m_kind = (byte)(menuTable[m_menuIndex][cursor[0] + 1] - 1);
				// The first confirm only moves from -1 to 0 to show progress; a confirm in stage 0
				// starts sending.
				if (m_stage == 0)
				{
					m_stage = 1;
				}
				else
				{
					// Once counters[0] equals 60 (set when kind 2 is granted), buying kind 2 shows
					// a toast instead.
					if (m_kind == 2 && GameScreen.instance.counters[0] == 60)
					{
						// 背包已满时只作提示
						gameScreen.showToast("背包容量已经达到最大上限", -1);
						return;
					}
					m_stage = 0;
				}
			}
			return;
		}

		// -7 acts as the back key. It leaves the shop while browsing and otherwise returns to
		// browsing.
		if (m_stage == -1 || m_stage == 0 || m_stage == 3 || m_stage == 24)
		{
			if (key == -7) // 返回键
			{
				pageNum = 0;
				GameScreen.clearKeys();
				if (m_stage == -1)
				{
					goBack();
					if (m_kind == 4)
					{
						GameScreen.instance.closing = false;
					}
				}
				else
				{
					m_stage = -1;
				}
			}

		}

	}

	/** 在游戏完成菜单功能后返回上一个游戏状态 */
	private void goBack()
	{
		// pages is cleared here, so open() must run again before draw() is called.
		pages = null;// 释放掉文字页
		if (savedMenuState != -1)
		{
			gameScreen.state = savedMenuState;
			GameScreen.instance.screenId = saveScreenId;
			// State 24 also needs its screen re-entered through setScreen.
			if (gameScreen.state == 24)
				GameScreen.instance.setScreen(24);
		}
		else
		{
			// With no saved state (new_screen false), -10 is used.
			gameScreen.state = -10;
		}
	}

	/** 读取某种商品的计费信息:有保存的记录则读记录,否则重新获取 */
	private void loadKind(byte type)
	{
		this.m_kind = type;
		// Every branch follows the same steps. A missing saved count, or reloadFromStore, triggers
		// fetchConfig, with activity "4" for kinds 0 and 5 and "2" for the rest, matching fee[].
		// Otherwise the saved records are loaded.
		if (this.m_kind == 0)
		{
			havePayFeeSMSCntData = readRecord("HavePayFeeSMSCnt" + m_kind);
			if (havePayFeeSMSCntData == null || reloadFromStore)
			{
				havePayFeeSMSCnt = null;
				fetchConfig("4");
			}
			else
			{
				loadRecords();
			}
			parseCounters();
		}
		else if (this.m_kind == 1)
		{
			havePayFeeSMSCntData = readRecord("HavePayFeeSMSCnt" + m_kind);
			if (havePayFeeSMSCntData == null || reloadFromStore)
			{
				havePayFeeSMSCnt = null;
				fetchConfig("2");
			}
			else
			{
				loadRecords();
			}
			parseCounters();
		}
		else if (this.m_kind == 2)
		{
			havePayFeeSMSCntData = readRecord("HavePayFeeSMSCnt" + m_kind);
			if (havePayFeeSMSCntData == null || reloadFromStore)
			{
				havePayFeeSMSCnt = null;
				fetchConfig("2");
			}
			else
			{
				loadRecords();
			}
			parseCounters();
		}
		else if (this.m_kind == 3)
		{
			havePayFeeSMSCntData = readRecord("HavePayFeeSMSCnt" + m_kind);
			if (havePayFeeSMSCntData == null || reloadFromStore)
			{
				havePayFeeSMSCnt = null;
				fetchConfig("2");
			}
			else
			{
				loadRecords();
			}
			parseCounters();
		}
		else if (this.m_kind == 4)
		{
			havePayFeeSMSCntData = readRecord("HavePayFeeSMSCnt" + m_kind);
			if (havePayFeeSMSCntData == null || reloadFromStore)
			{
				havePayFeeSMSCnt = null;
				fetchConfig("2");
			}
			else
			{
				loadRecords();
			}
			parseCounters();
		}
		else if (this.m_kind == 5)
		{
			havePayFeeSMSCntData = readRecord("HavePayFeeSMSCnt" + m_kind);
			if (havePayFeeSMSCntData == null || reloadFromStore)
			{
				havePayFeeSMSCnt = null;
				fetchConfig("4");
			}
			else
			{
				loadRecords();
			}
			parseCounters();
		}
	}

	/**
	 * feeCount and unitPrice must hold decimal integers here, or Integer.parseInt throws.
	 */
	private void parseCounters()
	{
		// 把字符串形式的计数转换为数字
		if (havePayFeeSMSCnt != null)
		{
			freeSMSCnt = Integer.parseInt(havePayFeeSMSCnt);
			cntMax = Integer.parseInt(feeCount);
			price = Integer.parseInt(unitPrice);
		}
		else
		{
			freeSMSCnt = 0;
			cntMax = Integer.parseInt(feeCount);
			price = Integer.parseInt(unitPrice);
		}
		msgLeft = "";
		if (freeNumber != null) msgLeft = "，第1条免费短信是用来接收免费游戏信息";
		// The (byte) casts keep the low 8 bits, so a count of 300 would be stored as 44. update
		// reads store[kind][1] for kind 0.
		store[m_kind][1] = (byte)cntMax;
		store[m_kind][0] = (byte)price;
	}

	private void fetchConfig(String activity)
	{
		try
		{
			smsInfo = SmsInfoFactory.create("406", "084", null, null, activity);
		}
		catch (final Exception localIOException)
		{
			// On failure only the stack trace is printed, and smsInfo keeps its previous value.
			localIOException.printStackTrace();
		}

		freeNumber = smsInfo.freeNumber;
		freeContent = smsInfo.freeContent;
		feeNumber = smsInfo.feeNumber;
		feeContent = smsInfo.feeContent;
		feeCount = String.valueOf(smsInfo.feeCount);
		unitPrice = String.valueOf(smsInfo.unitPrice);
		feeTitle = smsInfo.feeTitle; // 短信计费提示语
		// Counting the free message makes cntMax cover it. Example: 2 billed messages plus a free
		// number gives 3.
		if (freeNumber != null) feeCount = String.valueOf(Integer.parseInt(feeCount) + 1);
	}

	private void loadRecords()
	{
		try
		{
			// Resuming starts from the saved count. Each field below is restored from its own
			// store, or set to null when that store is empty.
			havePayFeeSMSCnt = new String(havePayFeeSMSCntData, "UTF-8") + "";
			freeNumberData = readRecord("FreeSMSNum" + m_kind);
			freeContentData = readRecord("FreeSMSContent" + m_kind);
			feeNumberData = readRecord("FeeSMSNum" + m_kind);
			feeContentData = readRecord("FeeSMSContent" + m_kind);
			feeCountData = readRecord("FeeSMSCnt" + m_kind);
			unitPriceData = readRecord("FeeSMSUnitPrice" + m_kind);
			feeTitleData = readRecord("FeeSMSTitle" + m_kind);
			if (freeNumberData != null) freeNumber = new String(freeNumberData, "UTF-8") + "";
			else freeNumber = null;
			if (freeContentData != null) freeContent = new String(freeContentData, "UTF-8") + "";
			else freeContent = null;
			if (feeNumberData != null) feeNumber = new String(feeNumberData, "UTF-8") + "";
			else feeNumber = null;
			if (feeContentData != null) feeContent = new String(feeContentData, "UTF-8") + "";
			else feeContent = null;
			if (feeCountData != null) feeCount = new String(feeCountData, "UTF-8") + "";
			else feeCount = null;
			if (unitPriceData != null) unitPrice = new String(unitPriceData, "UTF-8") + "";
			else unitPrice = null;
			if (feeTitleData != null) feeTitle = new String(feeTitleData, "UTF-8") + "";
			else feeTitle = null;
		}
		catch (final Exception localIOException)
		{
			localIOException.printStackTrace();
		}
	}

	/**
	 * Only non-null fields are written, so a null field leaves any older record for this kind in
	 * place.
	 */
	private void saveRecords()
	{
		try
		{
			byte[] data = null;
			if (havePayFeeSMSCnt != null)
			{
				data = havePayFeeSMSCnt.getBytes("UTF-8");
				writeRecord("HavePayFeeSMSCnt" + m_kind, data);
			}
			if (freeNumber != null)
			{
				data = freeNumber.getBytes("UTF-8");
				writeRecord("FreeSMSNum" + m_kind, data);
			}
			if (freeContent != null)
			{
				data = freeContent.getBytes("UTF-8");
				writeRecord("FreeSMSContent" + m_kind, data);
			}
			if (feeNumber != null)
			{
				data = feeNumber.getBytes("UTF-8");
				writeRecord("FeeSMSNum" + m_kind, data);
			}
			if (feeContent != null)
			{
				data = feeContent.getBytes("UTF-8");
				writeRecord("FeeSMSContent" + m_kind, data);
			}
			if (feeCount != null)
			{
				data = feeCount.getBytes("UTF-8");
				writeRecord("FeeSMSCnt" + m_kind, data);
			}
			if (unitPrice != null)
			{
				data = unitPrice.getBytes("UTF-8");
				writeRecord("FeeSMSUnitPrice" + m_kind, data);
			}
			if (feeTitle != null)
			{
				data = feeTitle.getBytes("UTF-8");
				writeRecord("FeeSMSTitle" + m_kind, data);
			}
		}
		catch (final Exception localIOException)
		{
			localIOException.printStackTrace();
		}
	}

	/**
	 * Fee-side stores are removed only when a count record exists, and free-side stores only when
	 * a free number was saved. readRecord creates an empty store as it checks.
	 */
	private void deleteRecords()
	{
		byte[] data = null;
		data = readRecord("HavePayFeeSMSCnt" + m_kind);
		if (data != null)
		{
			deleteRecord("HavePayFeeSMSCnt" + m_kind);
			deleteRecord("FeeSMSNum" + m_kind);
			deleteRecord("FeeSMSContent" + m_kind);
			deleteRecord("FeeSMSCnt" + m_kind);
			deleteRecord("FeeSMSUnitPrice" + m_kind);
			deleteRecord("FeeSMSTitle" + m_kind);
		}
		data = readRecord("FreeSMSNum" + m_kind);
		if (data != null)
		{
			deleteRecord("FreeSMSNum" + m_kind);
			deleteRecord("FreeSMSContent" + m_kind);
		}
	}

	/**
	 * Opens, creating if missing, the store named recordName and returns record 1, or null when
	 * the store is empty. On a RecordStoreException it returns an empty array instead.
	 */
	static byte[] readRecord(String recordName)
	{
		final byte[] data = new byte[0];
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(recordName, true);

			// loadKind treats null as no saved purchase in progress.
			if (rs.getNumRecords() == 0) return null;
			return rs.getRecord(1);
		}
		catch (final RecordStoreException rse)
		{
			rse.printStackTrace();
		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (final RecordStoreNotOpenException rsno)
			{
				rsno.printStackTrace();
			}
			catch (final RecordStoreException rse)
			{
				rse.printStackTrace();
			}
		}
		return data;
	}

	static void writeRecord(String recordName, byte[] value)
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(recordName, true);
			// In a new store the first added record gets id 1, so later writes overwrite id 1 and
			// each store holds one value.
			if (rs.getNumRecords() == 0)
			{
				rs.addRecord(value, 0, value.length);
			}
			else
			{
				rs.setRecord(1, value, 0, value.length);
			}
		}
		catch (final RecordStoreException rse)
		{
			rse.printStackTrace();
		}
		finally
		{
			try
			{
				rs.closeRecordStore();
			}
			catch (final RecordStoreNotOpenException rsno)
			{
				rsno.printStackTrace();
			}
			catch (final RecordStoreException rse)
			{
				rse.printStackTrace();
			}
		}
	}

	/**
	 * Removes the whole store; errors such as a missing store are only printed.
	 */
	private static void deleteRecord(String recordName)
	{
		try
		{
			RecordStore.deleteRecordStore(recordName);
		}
		catch (final RecordStoreException rse)
		{
			rse.printStackTrace();
		}
	}

	/** 发送的短信内容 */
	public String messageText;
}
