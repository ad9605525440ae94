/*
 * Acts as the game's screen controller. One static mode picks which screen runs. Callers queue a
 * screen with requestMode, and update() later commits it: it clears the old screen's caches, sets
 * up the new screen's text, payment request or images, chooses music, then calls the loading
 * screen's onEnter. Each render(Graphics) call remaps keypad codes, draws the current screen,
 * reads Screen.keyCode to queue the next screen, and then draws the overlays and the dialog.
 * updateLoading builds the panels, controllers and lobby in stages, and most screens need those
 * objects, so loading must finish before they are shown.
 */
package game;

import engine.core.ui.Dialog;
import engine.kit.core.DialogListener;
import engine.kit.core.PaymentClient;
import engine.kit.core.PaymentListener;
import engine.core.ui.Screen;
import engine.core.ui.Sound;
import engine.core.ui.TextRenderer;
import engine.core.draw.Painter;
import engine.core.image.Drawer;
import engine.kit.res.Palette;
import engine.core.game.actor.Assets;
import lib.engine.view.menu.MenuPanel;
import engine.world.entity.Sprite;
import engine.core.game.view.ViewCache;
import st.moregame.MoreGameListener;
import st.moregame.MoreGameScreen;
import app.splash.SplashScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements the dialog, payment and more-game callbacks so those components can send the player
 * back into the mode flow.
 */
public final class GameCanvas implements DialogListener, PaymentListener, MoreGameListener {
	private SplashScreen splashScreen;
	private LoadingScreen controller;
	private GameController sceneManager;
	public static Drawer rawResources;
	public static int mode;
	/**
	 * A value of -1 means no mode change is waiting; update() consumes a waiting value and resets
	 * it to -1.
	 */
	private static int pendingMode = -1;
	/**
	 * Set by update() before mode is replaced, so the help and settings screens can return to
	 * whichever screen opened them.
	 */
	public static int previousMode = -1;
	public static int stepCount;
	public static MoreGameScreen gameView;
	private Assets assets;
	private static boolean loaded = false;
	private static TextRenderer textLayer;
	private static boolean modeReady = true;
	/**
	 * Advanced once per render and masked to 24 bits. Blink and wave effects divide it by 2, so
	 * each visual step lasts two frames.
	 */
	public static int frameCounter = 0;
	/**
	 * An eight-step oscillation indexed by (frameCounter / 2) % 8, giving one full swing every 16
	 * frames; frameCounter 6 gives index 3 and offset 1.
	 */
	public static final int[] WAVE_OFFSETS = { 0, 1, 2, 1, 0, -1, -2, -1 };
	private int selectedOption = 0;
	/**
	 * On the help screen, while this is set, the -7 key clears the flag instead of leaving the
	 * screen. Key code 1000 sets it.
	 */
	private boolean pressHandled = false;
	private boolean blinkActive = false;
	private int blinkTimer = 0;
	private int soundStep = 0;
	/**
	 * Indexed by bit position in Screen.keyMask and by the results of mapKeyCode; for example,
	 * index 13 is the name for key code -7.
	 */
	private String[] keyNames = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#", "s1", "s2",
			"s3", "Trái", "Phải", "Lên", "Xuống" };
	/**
	 * Delays passed to the map menus while the intro transition plays, indexed by the sub-menu
	 * frame minus one and clamped to the last entry.
	 */
	private final int[] stepDelays = new int[] { 210, 180, 130, 45 };
	private TextRenderer leftPanel;
	private TextRenderer rightPanel;
	/**
	 * Number of 11-item pages in the left panel, rounded up; 23 items gives 2 full pages plus 1,
	 * so 3.
	 */
	private int pageCount;
	private int itemCount;
	/**
	 * Records which confirmation dialog is open on the main menu, so a confirm runs the right
	 * action.
	 */
	private int pendingAction;
	private int anchorXIndex;
	private int anchorYIndex;
	private int transformIndex;
	/**
	 * The MIDP Graphics horizontal anchor bits LEFT, HCENTER and RIGHT, kept in parallel with
	 * anchorXNames.
	 */
	private int[] anchorXFlags = new int[] { 4, 1, 8 };
	/**
	 * The MIDP Graphics vertical anchor bits TOP, VCENTER and BOTTOM, kept in parallel with
	 * anchorYNames.
	 */
	private int[] anchorYFlags = new int[] { 16, 2, 32 };
	private String[] anchorXNames = new String[] { "LEFT", "HCENTER", "RIGHT" };
	private String[] anchorYNames = new String[] { "TOP", "VCENTER", "BOTTOM" };
	/**
	 * The MIDP Sprite transform constants, in the same order as transformNames.
	 */
	private int[] transformCodes = new int[] { 0, 5, 3, 6, 2, 7, 1, 4 };
	private String[] transformNames = new String[] { "NONE", "ROT90", "ROT180", "ROT270", "MIRROR", "MIRROR_90",
			"MIRROR_180", "MIRROR_270" };
	public static int spinCounter = 0;
	/**
	 * The four palettes share the same first array; the last one also reuses that array as its
	 * second.
	 */
	public static Palette[] presetPalettes = new Palette[] { new Palette(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }), new Palette(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }), new Palette(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }), new Palette(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }) };
	private String helpText;
	private String purchaseText;
	private Image logoImage;
	/**
	 * Read after a successful payment: 2 sends the player to the main menu, and any other value
	 * resumes play.
	 */
	private static byte soundState = -1;
	private PaymentClient paymentClient;
	private TextRenderer dialog;
	private int animTick;
	private boolean exitRequested;
	private boolean exitDone;
	public static int savedTrack;
	private Image infoImage;
	/**
	 * Top of the info text area, computed in showInfo.
	 */
	public static int infoY;
	private int infoHeight;
	public ScriptRunner lobby;

	static {
		Screen.font.stringWidth("Đang");
		String[] stageTitles = new String[] { "Chiêu Binh Mãi Mã", "Tích Tiểu Thành Đại", "Lần Đầu Gặp Zombie", "Khói Lửa Bắt Đầu",
				"Thế Như Vũ Bão", "Bốn Bề Thọ Địch", "Đơn Độc Chiến Đấu", "Tám Mặt Mai Phục", "Một Mình Gánh Vác",
				"Sát Thủ Hề", "Trăm Năm Hạnh Phúc", "Trời Ban Đại Lễ", "Hiện Trường Nóng Bỏng", "Chó Mất Chủ",
				"Cô Dâu Tập Kích", "Địch Mạnh Xuất Hiện", "Tiền Tuyến Nguy Cấp", "Địch Mạnh Tấn Công", "Một Người Giữ Ải",
				"Đại Quân Cô Dâu", "Hàng Yêu Trừ Ma", "Vũ Khí Kiểu Mới", "Lặp Đi Lặp Lại", "Sống Chết Mặc Kệ",
				"Đầu Heo Nguôi Giận", "Tấn Công Áp Đảo", "Lớp Lớp Xông Lên", "Lửa Dữ Ngút Trời", "Trôi Chảy Như Mây Nước",
				"Đầu Heo Trở Lại", "Lễ Hội Tưng Bừng", "Xin Chia Buồn", "Manh Mối Nhỏ Nhặt", "Truy Tìm Dấu Vết",
				"Coi Chừng Trên Đầu", "Toàn Dân Tổng Động Viên", "Một Mình Một Sức", "Liều Chết Phản Công",
				"Tự Lo Thân Mình", "Tái Sinh Lần Nữa" };
	}

	/**
	 * Queues mode 0 (the splash screen) and creates the splash and loading screens. Queuing first
	 * is harmless because nothing changes until update() runs.
	 */
	public GameCanvas(Screen screen) {
		Vector vector = new Vector();
		String[] menuTexts = new String[] { "Khởi Đầu Mới", "Tiếp tục chơi", "cộng đồng qq", "Cài đặt",
				"Trợ giúp game", "Trung tâm game QQ", "Bảng xếp hạng điểm", "Đề xuất game hay", "Thoát game" };

		this.helpText = new StringBuffer()
				.append("Chơi thử kết thúc. Nhận bản đầy đủ 《Máy Kéo Ngôi Sao (nâng cấp) 2011》, chỉ cần phí kích hoạt")
				.append(12).append("đồng, kích hoạt một lần dùng vĩnh viễn (cần dùng mạng CMWAP, nếu trước đó bạn đã kích hoạt thành công thì lần này sẽ không mất phí)!")
				.toString();
		this.purchaseText = new StringBuffer()
				.append("尊敬的客户，您即将购买：\n游戏名称：明星拖拉机（升级）2011新版\n服务提供商：示例工作室\n\n资费说明：")
				.append(12).append("元\n\n点击“确认”按钮确认购买。\n中国移动").toString();
		requestMode(0, true);
		this.splashScreen = new SplashScreen(this);
		this.controller = new LoadingScreen(this);
	}

	/**
	 * Draws value using a strip image of count equal-width digit cells. Each decimal digit picks
	 * the cell at digit * cellWidth. Example: a 100-px strip with count 10 has 10-px cells, so 42
	 * copies source x 40 and then x 20, at x and x + 10. A negative value makes parseInt throw on
	 * the '-' character.
	 */
	public static void drawNumber(Image image, int x, int y, int value, int unused, int count) {
		String digits = "" + value;
		int digitWidth = image.getWidth() / count;
		for (int i = 0; i < digits.length(); i++) {
			Painter.paintRegion(image, x + (i * digitWidth), y,
					Integer.parseInt(digits.substring(i, i + 1)) * digitWidth, 0, digitWidth,
					image.getHeight(), 20);
		}
	}

	/**
	 * Same digit-strip drawing as drawNumber, but the caller chooses the anchor instead of
	 * TOP|LEFT (20).
	 */
	public static void drawNumberWithAlpha(Image image, int x, int y, int value, int anchor, int count) {
		String digits = "" + value;
		int digitWidth = image.getWidth() / count;
		for (int i = 0; i < digits.length(); i++) {
			Painter.paintRegion(image, x + (i * digitWidth), y,
					Integer.parseInt(digits.substring(i, i + 1)) * digitWidth, 0, digitWidth,
					image.getHeight(), anchor);
		}
	}

	/**
	 * Dialog state 0 returns to the main menu (mode 3). States 1 and 2 open a follow-up dialog
	 * echoing the chosen index or value.
	 */
	public final void handleMenuKey() {
		switch (Dialog.getState()) {
		case 0:
			requestMode(3, true);
			break;
		case 1:
			Dialog.show("Chỉ số bạn chọn：" + Dialog.getChoice(),
					15);
			break;
		case 2:
			Dialog.show("Giá trị bạn chọn：" + Dialog.getValue(),
					15);
		}
	}

	/**
	 * Only result 3 acts: it returns to the main menu.
	 */
	public final void handleSelectKey() {
		switch (Dialog.getResult()) {
		case 3:
			requestMode(3, true);
		}
	}

	private static boolean isSupported() {
		return true;
	}

	/**
	 * Runs one loading stage per band of ten progress values: 0–9 is stage 0, 10–19 is stage 1,
	 * and 30–39 is stage 3. A stage runs on every call whose progress falls in its band.
	 */
	public final void updateLoading(int progress) {
		System.out.println("Giá trị cntLoading / 10 là：==" + progress / 10);
		switch (progress / 10) {
		case 0:
			loaded = isSupported();
			GameCanvas canvas = this;
			Sprite.log("loading.....", (byte) 1);
			Screen.resetInput();
			Shop.start();
			canvas.paymentClient = new PaymentClient(canvas);
			rawResources = Drawer.load("raw", 0);
			canvas.leftPanel = new TextRenderer();
			canvas.leftPanel.load(rawResources.getText(11));
			canvas.rightPanel = new TextRenderer();
			canvas.rightPanel.load(rawResources.getText(9));
			canvas.leftPanel.setPosition(220, 110);
			canvas.rightPanel.setPosition(220, 110);
			// The page count is rounded up, so a partial last page still counts.
			canvas.itemCount = canvas.leftPanel.size();
			canvas.pageCount = canvas.leftPanel.size() / 11;
			if ((canvas.itemCount % 11) != 0) {
				canvas.pageCount++;
			}

			textLayer = new TextRenderer();
			textLayer.load(rawResources.getText(10));
			Screen.setBlend(-1, 1, 0);
			Screen.flush();
			Screen.draw(rawResources.getText(16));
			int charCode = Screen.probe(1, 0);
			System.out.println("i = " + charCode);
			ScriptRunner.loadFieldTable();
			ResourceTable.init();
			Loader.start();
			break;
		case 1:
			// Stage 1 must run before stage 3, which hands sceneManager to the ScriptRunner, and
			// before any screen that uses sceneManager or gameView.
			this.assets = new Assets();
			this.assets.load();
			this.sceneManager = new GameController(this);
			gameView = new MoreGameScreen(this);
			System.out.println("_loading gmain=" + (this.sceneManager == null));
			Dialog.setListener(this);
			Painter.reset();
			break;
		case 2:
			break;
		case 3:
			this.lobby = new ScriptRunner(this.sceneManager);
		}

	}

	/**
	 * Stops the current sound and clears the held-key mask, so no key stays down.
	 */
	public static void clearSoundState() {
		Sound.stop();
		Screen.keyMask = 0;
	}

	public static void startSound() {
		Sound.restore();
	}

	/**
	 * Turns key codes into the keyNames bit indexes. The remapped codes 109 and 110 give 0 and 1,
	 * 117 gives 10 and 106 gives 11, the soft and direction keys give 12 to 18, and anything else
	 * gives -1.
	 */
	public static int mapKeyCode(int keyCode) {
		if ((keyCode >= 109) && (keyCode <= 110)) {
			return keyCode - 109;
		}
		switch (keyCode) {
		case -7:
			return 13;
		case -6:
			return 12;
		case -5:
			return 14;
		case -4:
			return 16;
		case -3:
			return 15;
		case -2:
			return 18;
		case -1:
			return 17;
		case 106:
			return 11;
		case 117:
			return 10;
		}
		return -1;
	}

	/**
	 * Commits at most one queued mode per call; a later request made before this runs replaces the
	 * earlier one. Order: tear down the previous mode, set up the new one, choose the sound, do
	 * the second setup pass, then notify the loading screen and gameView.
	 */
	public final void update() {
		if (pendingMode < 0) {
			return;
		}
		// previousMode is saved before mode is overwritten, so the back keys can return to the
		// previous screen.
		previousMode = mode;
		mode = pendingMode;
		pendingMode = -1;
		if (!modeReady) {
			modeReady = true;
			return;
		}
		stepCount = 0;
		this.controller.release();

		// Leaving the main menu frees the asset, view and graphics caches; leaving play (mode 7)
		// unpauses MoreGameScreen.
		switch (previousMode) {
		case 3:
			Assets.clearCache();
			ViewCache.clear();
			Gfx.clear();
			break;
		case 7:
			MoreGameScreen.paused = false;
		}

		GameCanvas canvas = this;
		switch (mode) {
		case 3:
			canvas.exitRequested = false;
			canvas.logoImage = null;
			break;
		// Purchase confirmation: black text, because render paints this screen on a light
		// background.
		case 119:
			if (canvas.dialog == null) {
				canvas.dialog = new TextRenderer();
			}
			canvas.dialog.setColor(0);
			canvas.dialog.load(canvas.purchaseText);
			canvas.dialog.setPosition(300, 200);
			canvas.dialog.setAnchor(8);
			break;
		// Payment result screen: shows the payment client's message in white on black.
		case 120:
			if (canvas.dialog == null) {
				canvas.dialog = new TextRenderer();
			}
			canvas.dialog.setColor(16777215);
			canvas.dialog.load(canvas.paymentClient.message());
			canvas.dialog.setPosition(300, 200);
			canvas.dialog.setAnchor(8);
			break;
		// Builds and sends the activation request; animTick restarts at 0 so the waiting dots
		// start empty.
		case 121:
			canvas.paymentClient.reset();
			canvas.paymentClient.put("sender", "202");
			canvas.paymentClient.put("cpId", "CP_ID");
			canvas.paymentClient.put("cpServiceId", "CP_SERVICE_ID");
			canvas.paymentClient.put("fid", "1000");
			canvas.paymentClient.put("key", STA.midlet.getAppProperty("key"));
			canvas.paymentClient.send();
			canvas.animTick = 0;
			break;
		case 122:
			Sound.release();
			if (canvas.dialog == null) {
				canvas.dialog = new TextRenderer();
			}
			canvas.dialog.setColor(16777215);
			canvas.dialog.load(canvas.helpText);
			canvas.dialog.setPosition(300, 200);
			canvas.dialog.setAnchor(8);
			break;
		case 123:
			Sound.release();
			if (canvas.logoImage == null) {
				try {
					// A failed load leaves logoImage null, and render then skips drawing the logo.
					canvas.logoImage = Image.createImage("/logo2/last.png");
				} catch (Exception e1) {
				}
			}
			break;
		case 124:
			Sound.release();
			break;
		// Unpauses the screen, then opens the purchase link; openPurchaseLink may end the MIDlet
		// if an exit was requested.
		case 125:
			Screen.setPaused(false);
			Sound.release();
			canvas.openPurchaseLink();
			break;
		}

		// Modes 1 and 3 play track 9, and modes 4, 14 and 15 stop the sound. All other modes stop
		// it too, unless the previous mode was 203.
		switch (mode) {
		case 1:
		case 3:
			Sound.play(9);
			break;
		case 4:
		case 14:
		case 15:
			Sound.stop();
			break;
		default:
			if (previousMode != 203) {
				Sound.stop();
				System.out.println("Âm thanh lại dừng rồi");
			}
		}

		switch (mode) {
		case 0:
			this.splashScreen.loadImages();
			break;
		case 1:
			// The sub-menu is created only here, so mode 1 must be entered before mode 3, whose
			// setup uses it.
			if (this.controller.subMenu == null) {
				this.controller.subMenu = new MenuPanel();
			}
			this.controller.subMenu.setState(0);
			break;
		case 3:
			this.controller.subMenu.setState(4);
			GameController.mapMenu.initMenu();
			break;
		case 4:
			this.leftPanel.setIndex(0);
			this.rightPanel.setIndex(0);
			break;
		case 12:
			this.leftPanel.setColor(16777215);
			this.leftPanel.draw(300, 240 - (Screen.fontHeight << 1), "\\", "|", false, true);
			this.leftPanel.setAnchor(5);
			break;
		case 14:
			// Turns the gain into a 0–5 volume step; a gain of 60 gives step 3, which the settings
			// screen later writes back as 3 * 20.
			this.soundStep = (Sound.getGain() / 20);
			System.out.println(" Sound.getMusicGain()=" + Sound.getGain()
					+ "  soundStep=" + this.soundStep);
			break;
		case 15:
			Shop.start();
			break;
		}

		this.controller.onEnter();
		if (gameView != null) {
			gameView.update();
		}
	}

	public final void switchTo(int nextMode) {
		requestMode(nextMode, true);
	}

	/**
	 * Only records the request; nothing changes until update() runs, and a later call before then
	 * replaces it.
	 */
	public static void requestMode(int nextMode, boolean force) {
		modeReady = true;
		pendingMode = nextMode;
	}

	/**
	 * Left soft-key label, anchored TOP|LEFT (20) at the bottom-left of the 320x240 screen.
	 */
	public static void drawTopText(String text, int color) {
		Screen.graphics.setColor(color);
		Screen.graphics.drawString(text, 6, 221, 20);
	}

	/**
	 * Right soft-key label, anchored TOP|RIGHT (24) at x 314.
	 */
	private static void drawBottomText(String text, int color) {
		Screen.graphics.setColor(color);
		Screen.graphics.drawString(text, 314, 221, 24);
	}

	/**
	 * First remaps the digit, '*' and '#' key codes. A first switch then handles the purchase and
	 * exit screens (119–125), and a second switch draws the main screens. The loading overlay,
	 * gameView and dialog are drawn last, and then frameCounter advances.
	 */
	public final void render(Graphics graphics) {
		if (loaded) {
			// Map keypad digit codes to the letter key codes handled below.
			switch (Screen.keyCode) {
			case 35:
				Screen.keyCode = 106;
				break;
			case 42:
				Screen.keyCode = 117;
				break;
			case 48:
				Screen.keyCode = 109;
				break;
			case 49:
				Screen.keyCode = 114;
				break;
			case 50:
				Screen.keyCode = 116;
				break;
			case 51:
				Screen.keyCode = 121;
				break;
			case 52:
				Screen.keyCode = 102;
				break;
			case 53:
				Screen.keyCode = 103;
				break;
			case 54:
				Screen.keyCode = 104;
				break;
			case 55:
				Screen.keyCode = 118;
				break;
			case 56:
				Screen.keyCode = 98;
				break;
			case 57:
				Screen.keyCode = 110;
				break;
			}

			// keyValue goes through the same table as keyCode, so both fields report the same key.
			switch (Screen.keyValue) {
			case 35:
				Screen.keyValue = 106;
				break;
			case 42:
				Screen.keyValue = 117;
				break;
			case 48:
				Screen.keyValue = 109;
				break;
			case 49:
				Screen.keyValue = 114;
				break;
			case 50:
				Screen.keyValue = 116;
				break;
			case 51:
				Screen.keyValue = 121;
				break;
			case 52:
				Screen.keyValue = 102;
				break;
			case 53:
				Screen.keyValue = 103;
				break;
			case 54:
				Screen.keyValue = 104;
				break;
			case 55:
				Screen.keyValue = 118;
				break;
			case 56:
				Screen.keyValue = 98;
				break;
			case 57:
				Screen.keyValue = 110;
			}

		}

		Screen.setInputMode(0);
		Graphics gfx = graphics;
		GameCanvas self = this;

		switch (mode) {
		case 119:
			Graphics g = gfx;
			GameCanvas canvas = self;
			g.setColor(15265527);
			g.fillRect(0, 0, 320, 240);
			canvas.dialog.draw(5, 10, false, 2);
			drawTopText("Xác nhận", 0);
			drawBottomText("Quay lại", 0);
			// On this confirmation screen, -7 leads to the help text (122); -6 unpauses and leads
			// to sending the activation (121).
			switch (Screen.keyCode) {
			case -7:
				int target = 122;
				GameCanvas owner = canvas;
				requestMode(target, true);
				break;
			case -6:
				Screen.setPaused(false);
				target = 121;
				owner = canvas;
				requestMode(target, true);
			}
			break;
		case 120:
			g = gfx;
			canvas = self;
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			canvas.dialog.draw(5, 10, false, 2);
			// After a success, only the left soft key is labelled. After a failure, -7 returns to
			// the menu and the other keys retry through the help text.
			if (PaymentClient.success) {
				drawTopText("Tiếp tục", 16777215);
			} else {
				drawTopText("Thử lại", 16777215);
				drawBottomText("Quay lại", 16777215);
			}
			switch (Screen.keyCode) {
			case -7:
				if (!PaymentClient.success) {
					int target = 3;
					GameCanvas owner = canvas;
					requestMode(target, true);
				}
				break;
			case -6:
			case -5:
			case 103:
				if (PaymentClient.success) {
					GameCanvas owner = canvas;
					if (soundState == 2) {
						int target = 3;
						GameCanvas owner2 = owner;
						requestMode(target, true);
					} else {
						int target = 7;
						GameCanvas owner2 = owner;
						requestMode(target, true);
						owner.sceneManager.setNextState(1);
					}
					// Dropping the dialog makes a later payment screen build a fresh renderer.
					owner.dialog = null;
				} else {
					int target = 122;
					GameCanvas owner = canvas;
					requestMode(target, true);
				}
			}
			break;
		case 121:
			g = gfx;
			canvas = self;
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16777215);
			int lineHeight = Screen.fontHeight;
			int textY = 120 - lineHeight;
			g.drawString("Đang kích hoạt", 160, textY, 17);
			// animTick cycles from 0 to 29 and draws animTick / 5 dots 8 px apart; animTick 17
			// draws 3 dots at x 143, 151 and 159.
			canvas.animTick++;
			canvas.animTick %= 30;
			for (int dot = 0; dot < (canvas.animTick / 5); dot++) {
				g.fillRect(143 + (dot << 3), textY + lineHeight + 5, 2, 2);
			}
			break;
		case 122:
			g = gfx;
			canvas = self;
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			canvas.dialog.draw(5, 10, false, 2);
			drawTopText("Xác nhận", 16777215);
			drawBottomText("Quay lại", 16777215);
			switch (Screen.keyCode) {
			case -7:
				int target = 3;
				GameCanvas owner = canvas;
				requestMode(target, true);
				break;
			case -6:
				target = 119;
				owner = canvas;
				requestMode(target, true);
			}
			break;
		case 123:
			g = gfx;
			canvas = self;
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			if (canvas.logoImage != null) {
				g.drawImage(canvas.logoImage, 160, 0, 17);
			}
			g.setColor(16777215);
			String title = "Thêm game hay";
			String subtitle = "Có tất cả tại kênh game";
			g.drawString("wap.example", 160, 121, 17);
			g.drawString(subtitle, 160, 93, 17);
			g.drawString(title, 160, 75, 17);
			if (MoreGameScreen.ready) {
				drawTopText("Xác nhận", 16777215);
			}
			drawBottomText("Thoát", 16777215);
			switch (Screen.keyCode) {
			case -7:
				Screen.exitApp();
				break;
			case -6:
				// The confirm key does nothing until MoreGameScreen reports it is ready.
				if (MoreGameScreen.ready) {
					canvas.exitRequested = true;
					int target = 125;
					GameCanvas owner = canvas;
					requestMode(target, true);
				}
				break;
			}
			break;
		case 124:
			g = gfx;
			canvas = self;
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawString("Xác nhận thoát?", 160, 111, 17);
			drawTopText("Có", 16777215);
			drawBottomText("Không", 16777215);
			switch (Screen.keyCode) {
			case -7:
				int target = 3;
				GameCanvas owner = canvas;
				requestMode(target, true);
				break;
			case -6:
			case -5:
			case 103:
				target = 123;
				owner = canvas;
				requestMode(target, true);
			}
			break;
		case 125:
			if (!self.exitDone) {
				gfx.setColor(0);
				gfx.fillRect(0, 0, 320, 240);
				gfx.setColor(16777215);
				gfx.drawString("Bấm phím bất kỳ để quay lại", 160, 120, 17);
				// Any keyCode other than 268435455 counts as a press and returns the player to the
				// main menu with the screen paused.
				if (Screen.keyCode != 268435455) {
					Screen.setPaused(true);
					int target = 3;
					GameCanvas owner = self;
					requestMode(target, true);
				}
			}
		}

		switch (mode) {
		case 0:
			this.splashScreen.paint(graphics);
			break;
		case 1:
			GameCanvas canvas = this;
			// The sub-menu states go in order: 0 plays the intro until done, 1 waits for any key,
			// and 2 plays the transition until done and then requests the main menu.
			if ((canvas.controller.subMenu.state() == 0) && canvas.controller.subMenu.isDone()) {
				canvas.controller.subMenu.setState(1);
			}
			if (canvas.controller.subMenu.state() == 1) {
				canvas.controller.subMenu.setState(1);
				if (Screen.keyCode != 268435455) {
					canvas.controller.subMenu.setState(2);
					GameController.mapMenu.initMenu();
				}
			}
			if ((canvas.controller.subMenu.state() == 2) && canvas.controller.subMenu.isDone()) {
				int target = 3;
				GameCanvas owner = canvas;
				requestMode(target, true);
			}
			if (canvas.controller.subMenu.state() == 2) {
				Drawer d1 = Gfx.drawer(6);
				d1.setFrame(1);
				d1.drawAt(160, 120, 3);
				Painter.fillRect(0, 0, 320, 240, 9305087, 57);
				d1.setFrame(6);
				d1.drawAt(-28, -23, 20);
				d1.setFrame(7);
				d1.drawAt(268, -69, 20);
				// Sub-menu frame 1 gives a delay of 210 and frame 4 gives 45; from frame 5 on, the
				// last entry (45) is reused.
				if (canvas.controller.subMenu.frame() >= 1) {
					if ((canvas.controller.subMenu.frame() - 1) < canvas.stepDelays.length) {
						GameController.mapMenu.notifyMenus(canvas.stepDelays[(canvas.controller.subMenu.frame() - 1)]);
					} else {
						GameController.mapMenu.notifyMenus(canvas.stepDelays[(canvas.stepDelays.length - 1)]);
					}
				}
			}
			canvas.controller.subMenu.tick();
			// Fades in from black during the first six intro frames: alpha is 100 at frame 0, 50
			// at frame 3 and 17 at frame 5.
			if ((canvas.controller.subMenu.state() == 0) && (canvas.controller.subMenu.frame() < 6)) {
				Painter.fillRect(0, 0, 320, 240, 0,
						100 - (canvas.controller.subMenu.frame() * 100 / 6));
			}
			// Shows the prompt for two frames and hides it for two, following frameCounter / 2.
			if ((canvas.controller.subMenu.state() == 1) && (((frameCounter / 2) % 2) == 0)) {
				TextRenderer.drawShadowText("Bấm phím bất kỳ để bắt đầu", 16777215, 0, 160, 222, 33);
			}
			Gfx.drawer(5).setFrame(5);
			Gfx.drawer(5).drawAt(160, 237, 33);
			break;
		case 3:
			Graphics g = graphics;
			canvas = this;
			Screen.setInputMode(0);
			Screen.graphics.setColor(16777215);
			Drawer d1 = Gfx.drawer(6);
			d1.setFrame(1);
			d1.drawAt(160, 120, 3);
			Painter.fillRect(0, 0, 320, 240, 9305087, 57);
			d1.setFrame(6);
			d1.drawAt(-28, -23, 20);
			d1.setFrame(7);
			d1.drawAt(268, -69, 20);
			canvas.controller.subMenu.tick();
			GameController.mapMenu.updateMenus();
			gameView.drawFooter(g);
			// While a dialog is open, menu input is skipped and only the confirm result is
			// handled; the dialog then closes.
			if (Dialog.isOpen()) {
				if (Dialog.isConfirmed()) {
					// pendingAction records which confirm dialog is open: 1 for exit, 2 for the
					// game centre and 3 for the new-game overwrite. It must be set alongside each
					// Dialog.show, or a confirmation runs another dialog's action. Dialog.close()
					// runs whether or not the player confirmed.
					if (canvas.pendingAction == 1) {
						Screen.exitApp();
					} else if (canvas.pendingAction == 2) {
						int target = 201;
						GameCanvas owner = canvas;
						requestMode(target, true);
					} else if (canvas.pendingAction == 3) {
						Shop.clearSave();
						Shop.finish();
						int target = 7;
						GameCanvas owner = canvas;
						requestMode(target, true);
						canvas.sceneManager.startLevel(0);
					}
				}
				Dialog.close();
			} else {
				// The -7 key queues mode 202, but the menu is still polled in the same frame, and
				// a menu choice there replaces that request.
				if (Screen.keyCode == -7) {
					int target = 202;
					GameCanvas owner = canvas;
					requestMode(target, true);
				}
				switch (GameController.mapMenu.pollKey()) {
				case 0:
					// With existing save data, a new game first asks to overwrite (pendingAction
					// 3). Without it, the save is cleared and level 0 starts at once.
					if (Shop.hasData()) {
						Dialog.show("Bắt đầu game mới? Dữ liệu cũ sẽ bị ghi đè", "Xác định", "Hủy");
						canvas.pendingAction = 3;
					} else {
						int target = 7;
						GameCanvas owner = canvas;
						requestMode(target, true);
						Shop.clearSave();
						canvas.sceneManager.startLevel(0);
					}
					break;
				case 1:
					// Continue acts only when save data exists: it loads slot 0 and restores the
					// level from Shop.chosenLevel.
					if (Shop.hasData()) {
						int target = 7;
						GameCanvas owner = canvas;
						requestMode(target, true);
						Shop.load(0);
						canvas.sceneManager.setNextState(11);
						GameController.levelIndex = Shop.chosenLevel;
					}
					break;
				case 2:
					System.out.println("Bạn đã bấm  Vòng game");
					break;
				case 3:
					int target = 14;
					GameCanvas owner = canvas;
					requestMode(target, true);
					break;
				case 4:
					target = 4;
					owner = canvas;
					requestMode(target, true);
					break;
				case 5:
					System.out.println("Bạn đã bấm  Game hay");
					Dialog.show("Kết nối Trung tâm game QQ sẽ thoát game, xác định?", "Xác định", "Hủy");
					canvas.pendingAction = 2;
					break;
				case 6:
					System.out.println("Bạn đã bấm  Thêm game");
					target = 125;
					owner = canvas;
					requestMode(target, true);
					break;
				case 7:
					Dialog.show("Xác nhận thoát game?", "Có", "Không");
					canvas.pendingAction = 1;
					break;
				case 8:
					gameView.onDelay(0);
				}
			}
			Gfx.drawer(5).setFrame(5);
			Gfx.drawer(5).drawAt(160, 237, 33);
			break;
		case 4:
			canvas = this;
			d1 = Gfx.drawer(6);
			d1.setFrame(1);
			d1.drawAt(160, 120, 3);
			Painter.fillRect(0, 0, 320, 240, 9305087, 57);
			BattleScreen.drawBarFrame(10, 20, 300, 200);
			BattleScreen.drawTitleBox(30, 70, 260, 130);
			Drawer d2 = Gfx.drawer(1);
			d2.setFrame(40);
			d2.drawAt(160, 45, 10);
			d2.drawAt(160, 45, 6, 2);
			d2.setFrame(41);
			// The two arrows use opposite signs of the same offset, so they move toward and away
			// from each other in step.
			d2.drawAt(112 + WAVE_OFFSETS[((frameCounter / 2) % WAVE_OFFSETS.length)], 45, 10);
			d2.drawAt(208 - WAVE_OFFSETS[((frameCounter / 2) % WAVE_OFFSETS.length)], 45, 6, 2);
			d2.setFrame(49);
			if (d2.image == null) {
				TextRenderer.drawShadowText(canvas.selectedOption == 0 ? "Trợ giúp" : "Giới thiệu", 16512451, 5715467, 160, 54, 33);
			} else {
				// Picks the title row in the sprite strip: option 0 uses source y 128 and option 1
				// uses y 159.
				Painter.paintRegion(d2.image, 160, 45, 0, (((canvas.selectedOption == 0) ? 4 : 5) * 31) + 4, 51, 27, 3);
			}
			if (canvas.selectedOption == 0) {
				canvas.leftPanel.draw(50, 80, 20, false, 2);
			} else {
				canvas.rightPanel.draw(50, 80, 20, false, 2);
			}
			d2.setFrame(15);
			Painter.paintRegion(d2.image, 315, 235, 30, 0, 30, 30, 40);
			if (canvas.pressHandled) {
				if (Screen.keyCode == -7) {
					canvas.pressHandled = false;
				}
			} else {
				if (Screen.keyCode == -7) {
					requestMode(previousMode, true);
				}
				switch (Screen.keyCode) {
				case -4:
				case -3:
				case 102:
				case 104:
					// Cycling over 2 options switches between the two panels; both scroll
					// positions are reset so the new panel starts at its top.
					canvas.selectedOption = Screen.cycleUp(canvas.selectedOption, 2, true);
					canvas.leftPanel.setIndex(0);
					canvas.rightPanel.setIndex(0);
					canvas.pressHandled = false;
					break;
				case 1000:
					canvas.pressHandled = true;
					break;
				}
			}
			break;
		case 7:
			// In play, the scene is updated, given input, then painted, so the frame shows this
			// tick's state.
			this.sceneManager.update();
			this.sceneManager.handleInput();
			this.sceneManager.paint(graphics);
			break;
		case 8:
			g = graphics;
			canvas = this;
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawLine(0, 120, 320, 120);
			g.drawLine(160, 0, 160, 240);
			// The anchor is the OR of the chosen horizontal and vertical bits; HCENTER|VCENTER
			// gives 3.
			Screen.drawImage(null, 160, 120,
					canvas.anchorXFlags[canvas.anchorXIndex] | canvas.anchorYFlags[canvas.anchorYIndex],
					canvas.transformCodes[canvas.transformIndex]);
			g.setColor(16776960);
			g.drawString(canvas.anchorXNames[canvas.anchorXIndex]
					+ " | " + canvas.anchorYNames[canvas.anchorYIndex], 320, 0, 24);
			g.drawString(canvas.transformNames[canvas.transformIndex], 320, Screen.fontHeight, 24);
			g.setColor(16776960);
			g.drawString("1,3 lật", 0, 0, 20);
			g.drawString("2,4,6,8 điểm neo", 0, Screen.fontHeight, 20);
			drawBottomText("Quay lại", 16777215);
			switch (Screen.keyCode) {
			case -7:
				int target = 3;
				GameCanvas owner = canvas;
				requestMode(target, true);
				break;
			case -4:
			case 104:
				// Each index wraps around its table in both directions, so it always stays within
				// the array.
				++canvas.anchorXIndex;
				if (canvas.anchorXIndex > (canvas.anchorXFlags.length - 1)) {
					canvas.anchorXIndex = 0;
				}
				break;
			case -3:
			case 102:
				--canvas.anchorXIndex;
				if (canvas.anchorXIndex < 0) {
					canvas.anchorXIndex = (canvas.anchorXFlags.length - 1);
				}
				break;
			case -2:
			case 98:
				++canvas.anchorYIndex;
				if (canvas.anchorYIndex > (canvas.anchorYFlags.length - 1)) {
					canvas.anchorYIndex = 0;
				}
				break;
			case -1:
			case 116:
				--canvas.anchorYIndex;
				if (canvas.anchorYIndex < 0) {
					canvas.anchorYIndex = (canvas.anchorYFlags.length - 1);
				}
				break;
			case 114:
				--canvas.transformIndex;
				if (canvas.transformIndex < 0) {
					canvas.transformIndex = (canvas.transformCodes.length - 1);
				}
				break;
			case 121:
				++canvas.transformIndex;
				if (canvas.transformIndex > (canvas.transformCodes.length - 1)) {
					canvas.transformIndex = 0;
				}
			}
			break;
		case 9:
			renderKeyState(graphics);
			break;
		case 10:
			g = graphics;
			canvas = this;
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16777215);
			g.drawString("7,9,*,0,# kiểm tra", 160, 120, 17);
			drawBottomText("Quay lại", 16777215);
			Dialog.update();
			// Back (-7) is handled only when no dialog is open.
			if (!Dialog.isOpen()) {
				switch (Screen.keyCode) {
				case -7:
					Dialog.dismiss();
					int target = 3;
					GameCanvas owner = canvas;
					requestMode(target, true);
				}
			}
			break;
		case 12:
			g = graphics;
			canvas = this;
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16777215);
			canvas.leftPanel.draw(10, Screen.fontHeight, 20, false, true, 2, null);
			switch (Screen.keyCode) {
			case -7:
				int target = 3;
				GameCanvas owner = canvas;
				requestMode(target, true);
			}
			break;
		case 14:
			canvas = this;
			d1 = Gfx.drawer(6);
			d1.setFrame(1);
			d1.drawAt(160, 120, 3);
			Painter.fillRect(0, 0, 320, 240, 9305087, 57);
			BattleScreen.drawBarFrame(10, 20, 300, 200);
			BattleScreen.drawTitleBox(35, 130, 250, 30);
			d2 = Gfx.drawer(1);
			d2.setFrame(40);
			d2.drawAt(160, 45, 10);
			d2.drawAt(160, 45, 6, 2);
			d2.setFrame(49);
			if (d2.image == null) {
				TextRenderer.drawShadowText("Cài đặt", 16512451, 5715467, 160, 54, 33);
			} else {
				Painter.paintRegion(d2.image, 160, 45, 0, 62, 51, 31, 3);
			}
			int iconY = 60;
			// The volume icon bobs between y 60 and 61 every two frames, and stops once blinkTimer
			// passes 7, about eight frames after a change.
			if (canvas.blinkActive) {
				++canvas.blinkTimer;
				iconY = 60 + ((canvas.blinkTimer / 2) % 2);
				if (canvas.blinkTimer > 7) {
					canvas.blinkActive = false;
				}
			}
			d2.setFrame(36);
			d2.drawAt(160, iconY, 17);
			d2.setFrame(34);
			d2.drawAt(160, iconY, 33, (canvas.blinkActive)
					&& (((canvas.blinkTimer / 2) % 2) == 1) ? 2 : 0);
			if ((canvas.blinkActive) && (((canvas.blinkTimer / 2) % 2) == 1)) {
				d2.setFrame(35);
				d2.drawAt(160, iconY, 3);
			}
			d2.setFrame(38);
			d2.drawAt(115, 145, 6);
			d2.setFrame(39);
			// The volume bar shows 18 px per step, so steps 0 to 5 give 0 to 90 px.
			Painter.paintRegion(d2.image, 115, 145, 0, 0, 18 * canvas.soundStep, 54, 6);
			d2.setFrame(37);
			d2.drawAt(30 + WAVE_OFFSETS[((frameCounter / 2) % WAVE_OFFSETS.length)], 145, 10, 2);
			d2.drawAt(290 - WAVE_OFFSETS[((frameCounter / 2) % WAVE_OFFSETS.length)], 145, 6);
			d2.setFrame(15);
			Painter.paintRegion(d2.image, 5, 235, 0, 0, 30, 30, 36);
			switch (Screen.keyCode) {
			case -6:
				requestMode(previousMode, true);
				break;
			case -4:
			case 104:
				canvas.blinkActive = true;
				canvas.blinkTimer = 0;
				canvas.soundStep = Screen.cycleUp(canvas.soundStep, 6, false);
				Sound.play(13);
				break;
			case -3:
			case 102:
				canvas.blinkActive = true;
				canvas.blinkTimer = 0;
				canvas.soundStep = Screen.cycleDown(canvas.soundStep, 6, false);
				Sound.play(13);
			}
			// The volume is applied only while the blink runs, that is, during the frames after a
			// change.
			if (canvas.blinkActive) {
				Sound.setVolume(canvas.soundStep * 20, canvas.soundStep * 20);
			}
			break;
		case 125:
			System.out.println(" _paint phương thức trong  case C.MODE_MORE_GAME:");
			if (!this.exitDone) {
				System.out.println("gengduo youxi");
				graphics.setColor(0);
				graphics.fillRect(0, 0, 320, 240);
				graphics.setColor(16777215);
				graphics.drawString("Bấm phím bất kỳ để quay lại", 160, 120, 17);
				if (Screen.keyCode != 268435455) {
					Screen.setPaused(true);
					int target = 3;
					GameCanvas owner = self;
					requestMode(target, true);
				}
			} else {
				Screen.setInputMode(0);
			}
			break;
		}

		this.controller.render();
		if (gameView != null) {
			gameView.render();
		}
		Dialog.render(graphics);
		// The mask keeps frameCounter non-negative, so the modulo indexes into WAVE_OFFSETS never
		// go negative.
		frameCounter = ++frameCounter & 0xFFFFFF;
	}

	/**
	 * Uses the same index as render, so callers stay in step with the arrows drawn there.
	 */
	public static int currentWaveOffset() {
		return WAVE_OFFSETS[((frameCounter / 2) % WAVE_OFFSETS.length)];
	}

	private void renderKeyState(Graphics graphics) {
		Screen.setInputMode(0);
		graphics.setColor(16777215);
		graphics.drawString("Giá trị phím：" + Screen.keyValue, 160, 20, 17);
		String heldKeys = "";
		// Lists the names of held keys from keyMask bits 0–18; bit 19 has no name and is skipped.
		for (int bit = 0; bit < 20; bit++) {
			if (((Screen.keyMask >> bit & 1) <= 0) || (bit >= this.keyNames.length)) {
				continue;
			}
			heldKeys = heldKeys + this.keyNames[bit] + ",";
		}

		graphics.drawString(heldKeys, 160, 120, 17);
		switch (Screen.keyCode) {
		case 109:
			int target = 3;
			GameCanvas owner = this;
			requestMode(target, true);
		}
	}

	public static void drawFrameIcons() {
		Gfx.drawer(6).setFrame(1);
		Gfx.drawer(6).drawAt(0, 0, 20);
	}

	/**
	 * Pauses the screen and shows the payment result screen.
	 */
	public final void onGameEnd() {
		Screen.setPaused(true);
		int target = 120;
		GameCanvas owner = this;
		requestMode(target, true);
		System.out.println("endToResult()");
	}

	private void openPurchaseLink() {
		this.exitDone = false;
		try {
			// Any exception from the platform request is swallowed, so the exit handling below
			// still runs.
			STA.midlet.platformRequest("http://g.10086.cn/gamecms/go/jpgd?cpId=CP_ID&contentId=CONTENT_ID");
		} catch (Exception e1) {
		}
		// exitRequested comes from the more-games screen. exitDone stops mode 125 from drawing its
		// prompt again before the MIDlet is destroyed.
		if (this.exitRequested) {
			this.exitDone = true;
			STA.midlet.notifyDestroyed();
		}
	}

	public final void drawLeftIcon() {
		Drawer d1 = Gfx.drawer(1);
		d1.setFrame(15);
		Painter.paintRegion(d1.image, 0, 238, 0, 0, 30, 30, 36);
	}

	public final void drawRightIcon() {
		Drawer d1 = Gfx.drawer(1);
		d1.setFrame(15);
		Painter.paintRegion(d1.image, 320, 238, 30, 0, 30, 30, 40);
	}

	public final void goToMainMenu() {
		int target = 3;
		GameCanvas owner = this;
		requestMode(target, true);
	}

	/**
	 * Every choice returns to play, mode 7, after applying its effect: the accepted choice 1 adds
	 * 1000 score, 2 places the player and 3 sets speed 8. Afterwards, the game is saved to slot 0
	 * and the music track in savedTrack plays again.
	 */
	public final void onDialogChoice(boolean accepted, int choice) {
		// Pauses the screen before the mode change and the save.
		Screen.setPaused(true);
		if (accepted) {
			switch (choice) {
			case 0:
				int target = 7;
				GameCanvas owner = this;
				requestMode(target, true);
				break;
			case 1:
				GameController.score += 1000;
				target = 7;
				owner = this;
				requestMode(target, true);
				break;
			case 2:
				target = 7;
				owner = this;
				requestMode(target, true);
				this.sceneManager.placePlayer();
				break;
			case 3:
				GameController.gameSpeed = 8;
				target = 7;
				owner = this;
				requestMode(target, true);
			}
		} else {
			switch (choice) {
			case 0:
				int target = 7;
				GameCanvas owner = this;
				requestMode(target, true);
				break;
			case 1:
				target = 7;
				owner = this;
				requestMode(target, true);
				break;
			case 2:
				target = 7;
				owner = this;
				requestMode(target, true);
				// A refused choice 2 still resumes play, but moves the scene to state 16 instead
				// of placing the player.
				this.sceneManager.setNextState(16);
				break;
			case 3:
				target = 7;
				owner = this;
				requestMode(target, true);
			}
		}

		Shop.save(0);
		System.out.println("Tính phí lưu trú khôi phục âm thanh");
		Sound.play(savedTrack);
	}

	public final int getMode() {
		return mode;
	}

	/**
	 * If the image fails to load, infoImage stays null and showInfo, which reads its width, cannot
	 * run.
	 */
	public final void loadInfo(int action, int index, String text) {
		gameView.showDialog(300, 240, text);
		try {
			this.infoImage = Image.createImage("/info.png");
		} catch (Exception e1) {
		}
	}

	/**
	 * Repaints the scene, then draws a box sized to the message: 18 px per line, centred
	 * vertically, and at least twice the image width tall. Example: 4 lines give 72 px, infoY 89,
	 * and a height of 102, raised to 120 if the image is 60 px wide.
	 */
	public final void showInfo(int action, int index, String text) {
		this.sceneManager.paint(Screen.graphics);
		this.infoHeight = (gameView.messageBox.lineCount() * 18);
		infoY = ((240 - this.infoHeight) / 2 + 5);
		int height = this.infoHeight + 30;
		if (height < (this.infoImage.getWidth() << 1)) {
			height = this.infoImage.getWidth() << 1;
		}
		Dialog.drawBox(Screen.graphics, this.infoImage, 16756584, 100, 0, (240 - this.infoHeight) / 2, 315, height);
		gameView.renderDialog(action);
	}

	/**
	 * The lobby exists only after loading stage 3, so before that this call does nothing.
	 */
	public final void resume() {
		if (this.lobby != null) {
			this.lobby.resume();
		}
	}

	public final void suspend() {
		if (this.lobby != null) {
			this.lobby.suspend();
		}
	}
}
