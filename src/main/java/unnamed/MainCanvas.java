/*
 * Base full-screen canvas that picks what to draw from the static paintMode. It can draw a
 * wrong-orientation notice, the prompt and splash screens through drawPrompt, or the drawGame
 * hook. Soft keys and two bottom touch bands set the leftHeld and rightHeld flags, and releasing
 * them clears the flags. Static update and refresh forward to the onUpdate and onRefresh hooks of
 * the shared instance, so instance must be assigned before they are called. init stores the key
 * codes and the orientation choice, and sizeChanged checks each new size against that choice.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * 类MainCanvas - 主画布基类
 */
public class MainCanvas extends Canvas {

	public static String message = "";
	public boolean ready = false;
	public Image[] images;
	/**
	 * Time value that state 4 of drawPrompt divides by 2000 to pick which image to show.
	 */
	public int animTime;
	/**
	 * Chooses the drawPrompt screen: 0 is blank, 1 shows only the question and icon, 2 adds the
	 * 是/否 labels and the optional orientation lines, 4 shows the timed images, and any other value
	 * leaves a plain white screen.
	 */
	public static int state;
	public MIDlet midlet;
	public int leftSoftKey;
	public int rightSoftKey;
	public int selectKey;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Pixel height of the bottom band that pointerPressed splits into left and right halves.
	 */
	public int buttonHeight = 80;
	/**
	 * Set by keyPressed or pointerPressed and cleared by keyReleased or pointerReleased, like
	 * rightHeld.
	 */
	public boolean leftHeld = false;
	public boolean rightHeld = false;
	public boolean busy = false;
	/**
	 * Chooses what paint draws; the starting value -1 makes paint return without drawing anything.
	 */
	public static int paintMode = -1;
	/**
	 * Static screen size used by drawPrompt and the touch hit tests, unlike the orientation
	 * notice, which uses getWidth() and getHeight().
	 */
	public static int width;
	public static int height;
	public boolean hidden = false;
	public boolean portrait;
	public boolean showOrientationHint;
	public static MainCanvas instance;
	public boolean wrongOrientation;
	public static boolean initialized = false;
	/**
	 * The length of this array sets how long state 4 runs: 2 paths at 2000 each give 4000.
	 */
	public static String[] imagePaths = new String[] { "/standard/sp.png", "/standard/cp.png", };

	public static void setMessage(String s)
	{
		message = s;
	}

	/*
	 * 初始化画布
	 */
	public final void init(MIDlet midlet, Displayable previous, int leftSoftKey, int rightSoftKey, int selectKey,
			boolean portrait, boolean showOrientationHint, int period) {

		this.midlet = midlet;
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;
		this.selectKey = selectKey;
		this.portrait = portrait;
		this.showOrientationHint = showOrientationHint;
		// Only stores the settings and switches to full screen; no drawing or loading happens
		// here.
		setFullScreenMode(true);

	}

	/*
	 * 静态更新入口
	 */
	public static void update() {

		instance.onUpdate();
	}

	/*
	 * 静态刷新入口
	 */
	public static void refresh() {

		instance.onRefresh();
	}

	/*
	 * 绘制提示/加载页面
	 */
	public void drawPrompt(Graphics g) {
		// 绘制白色背景
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);

		switch (state) {
		case 0: // 初始/空状态
			return;

		case 1: // 提示对话框：是否开启声音
			// Leaves the switch, so the shared code after it draws the question text and the
			// speaker icon.
			break;

		case 2: // 带是/否选项的声音提示

			g.setColor(0x000000);
			// The labels sit in the bottom corners, inside the left and right touch bands that
			// pointerPressed checks.
			g.drawString("是", 1, height - 2, Graphics.LEFT | Graphics.BOTTOM);
			g.drawString("否", width - 1, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
			if (showOrientationHint) {
				g.drawString("此游戏", width / 2, height - 90, Graphics.HCENTER | Graphics.TOP);
				String s = "只适用于" + (portrait ? "横" : "竖") + "屏使用";
				g.drawString(s, width / 2, height - 60, Graphics.HCENTER | Graphics.TOP);
			}
			break;

		case 4: // 按时间逐张显示图片
			if (images == null) {
				return;
			}
			// 每张图片显示2000，超出总时长后不再绘制
			if (animTime < imagePaths.length * 2000) {
				if (images[animTime / 2000] == null) {
					return;
				}
				// 绘制当前图片（居中）
				g.drawImage(images[animTime / 2000], width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		// Case 4 falls through to here and returns, so only states 1 and 2 reach the question text
		// and the icon below.
		default:
			return;
		}
		// 显示"开启声音?"文字
		g.setColor(0x000000);
		g.drawString("开启声音?", width / 2, height / 2 + 20, Graphics.HCENTER | Graphics.TOP);
		// 绘制音符图标
		drawSpeakerIcon(g, width, height);
	}

	/*
	 * 空更新（由子类覆写）
	 */
	public void onUpdate() {
	}

	/*
	 * 空游戏绘制（由子类覆写）
	 */
	public void drawGame(Graphics g) {
	}

	/*
	 * 空刷新（由子类覆写）
	 */
	public void onRefresh() {
	}

	/*
	 * 绘制圆角框中的音符图标（声音提示用）
	 */
	public static void drawSpeakerIcon(Graphics g, int screenW, int screenH) {
		int iconW = 64;
		int iconH = 64;
		// 图标位置：屏幕中心偏移
		int x = (screenW >> 1) - (iconW / 2);
		// For a 240x320 screen the 64x64 icon starts at x = 120 - 32 = 88 and y = 160 - 48 = 112.
		int y = (screenH >> 1) - 48;
		// 灰色外边框
		g.setColor(0x505050);
		g.fillRoundRect(x - 1, y - 1, iconW + 2, iconH + 2, 16, 16);
		// 白色内框
		g.setColor(0xFFFFFF);
		g.fillRoundRect(x, y, iconW, iconH, 16, 16);

		//蓝色中央背景
		g.setColor(0x0058B4);
		g.fillRoundRect(x + 2, y + 2, iconW - 4, iconH - 4, 16, 16);

		// 音符的灰色阴影：符头和符干
		g.setColor(0x505050);
		// The grey note shapes are drawn first, 2 pixels lower than the frame's y.
		y += 2;
		g.fillArc(x + 12, y + 36, 16, 16, 0, 360);
		g.fillArc(x + 36, y + 32, 16, 16, 0, 360);
		g.drawLine(x + 12 + 8, y + 36 + 8, x + 12 + 16, y + 36 + 8);
		g.drawLine(x + 36 + 8, y + 32 + 8, x + 36 + 16, y + 32 + 8);
		g.fillRect(x + 24, y + 12, 4, 34);

		// 符杠和右侧符干
		g.fillRect(x + 24, y + 12, 24, 4);
		g.fillRect(x + 48, y + 12, 4, 26);
		// 白色重描
		g.setColor(0xFFFFFF);
		// Moving 2 pixels left and 2 up redraws the note in white, so the grey copy shows as a
		// shadow below and to the right; the two grey lines get no white copy.
		x -= 2;
		y -= 2;
		g.fillArc(x + 12, y + 36, 16, 16, 0, 360);
		g.fillArc(x + 36, y + 32, 16, 16, 0, 360);
		g.fillRect(x + 24, y + 12, 4, 34);
		g.fillRect(x + 24, y + 12, 24, 4);
		g.fillRect(x + 48, y + 12, 4, 26);
	}

	/*
	 * 按键按下
	 */
	public void keyPressed(int keyCode) {

		// The left key is checked first and each match returns, so one code sets at most one flag.
		if (keyCode == leftSoftKey) {
			leftHeld = true;
			return;
		}
		if (keyCode == rightSoftKey) {
			rightHeld = true;
			return;
		}
	}

	/*
	 * 按键释放
	 */
	public void keyReleased(int keyCode)

	{
		if (keyCode == leftSoftKey) {
			leftHeld = false;
			return;
		}
		if (keyCode == rightSoftKey) {
			rightHeld = false;
			return;
		}
	}

	public void keyRepeated(int keyCode) {
	}

	/*
	 * 触屏事件
	 */
	public void pointerPressed(int px, int py) {
		// With a width of 240, the left band covers x 0 to 120 and the right band x 120 to 240; x
		// = 120 falls in both, and the left test wins because it runs first.
		if (containsPoint(px, py, 0, height - buttonHeight, (width >> 1), buttonHeight)) {
			leftHeld = true;
			return;
		}
		if (containsPoint(px, py, width - (width >> 1), height - buttonHeight, (width >> 1), buttonHeight)) {
			rightHeld = true;
			return;
		}
	}

	public void pointerReleased(int px, int py) {
		// A release anywhere on the screen clears both flags, wherever the press was.
		if (containsPoint(px, py, 0, 0, width, height)) {
			leftHeld = false;
			rightHeld = false;
			return;
		}
	}

	/*
	 * 区域包含检测
	 */
	public static boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) {
		// Both edges count as inside, so rx = 0 and rw = 10 accept px from 0 to 10, which is 11
		// pixels.
		if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh)
			return true;
		return false;
	}

	/*
	 * 绘制事件
	 */
	public void paint(Graphics g) {
		g.setFont(font);
		// This check comes before paintMode, so a wrong orientation hides every other screen.
		if (wrongOrientation) {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0, 0, 0);
			g.drawString("【应用程序不支持", getWidth() >> 1, (getHeight() >> 1) - 60, Graphics.HCENTER | Graphics.TOP);
			g.drawString("该画面方向的显示，", getWidth() >> 1, (getHeight() >> 1) - 30, Graphics.HCENTER | Graphics.TOP);
			g.drawString("请旋转您的手机", getWidth() >> 1, (getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
			g.drawString("至正确方向。】", getWidth() >> 1, (getHeight() >> 1) + 30, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		// Mode 1 draws the prompt screens and mode 3 calls drawGame; modes 2, -1 and any other
		// value draw nothing.
		switch (paintMode) {
		case 1:
			drawPrompt(g);
			break;

		case 2:
			break;
		case 3:
			drawGame(g);
			break;
		case -1:
			return;
		default:
			break;
		}
	}

	public void showNotify() {
		hidden = false;
	}

	public void hideNotify() {
		hidden = true;
	}

	/*
	 * 画面尺寸变化时检查方向
	 */
	public void sizeChanged(int w, int h) {
		// With portrait true, the flag clears when w >= h; with portrait false, it clears when w
		// <= h; every other size sets it, and a square size clears it in both cases.
		if (portrait && w >= h) {
			wrongOrientation = false;
			return;
		}
		if (!portrait && w <= h) {
			wrongOrientation = false;
			return;
		}
		wrongOrientation = true;
		return;
	}

}
