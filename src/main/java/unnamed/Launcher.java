package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * 类Launcher - 启动画面：依次显示图片，再询问是否开启声音
 */
public class Launcher extends MainCanvas implements Runnable {

	private Displayable previous;
	private int period;
	private long lastTime;
	private boolean running;

	/*
	 * 创建并启动启动画面
	 * （previous声明为GameScreen：与MainCanvas的实例方法init签名不同，静态调用才能选中本方法）
	 */
	public static void init(MIDlet midlet, GameScreen previous, int leftSoftKey, int rightSoftKey, int selectKey,
			boolean portrait, boolean showOrientationHint, int period) {
		Launcher launcher = new Launcher();
		MainCanvas.instance = launcher;
		launcher.init(midlet, (Displayable) previous, leftSoftKey, rightSoftKey, selectKey, portrait, showOrientationHint, period);
		launcher.previous = previous;
		launcher.period = period;
		// 载入启动图片，缺失的图片为null
		launcher.images = new Image[imagePaths.length];
		// A missing or unreadable image leaves its slot null, and loading goes on with the rest.
		for (int i = 0; i < imagePaths.length; i++) {
			try {
				launcher.images[i] = Image.createImage(imagePaths[i]);
			} catch (Exception e) {
				launcher.images[i] = null;
			}
		}
		Display.getDisplay(midlet).setCurrent(launcher);
		launcher.animTime = 0;
		paintMode = 1;
		state = 4;
		launcher.running = true;
		// Timing starts here, so the first frame's elapsed time does not include image loading.
		launcher.lastTime = System.currentTimeMillis();
		new Thread(launcher).start();
	}

	/*
	 * 主循环：每period毫秒更新并刷新一次
	 */
	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			MainCanvas.update();
			MainCanvas.refresh();
			// Sleeps for the rest of the period, but at least 1 ms so an overrun frame still
			// yields: period 50 and a 30 ms frame sleep 20 ms.
			long wait = period - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/*
	 * 状态更新
	 */
	public void onUpdate() {
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - lastTime);
		lastTime = now;
		switch (state) {
		case 4: // 图片计时，全部显示完后进入声音提示
			animTime += elapsed;
			// Each image gets 2000 ms, so three paths show for 6000 ms. The held flags are cleared
			// so a key pressed during the images does not answer the prompt.
			if (animTime >= imagePaths.length * 2000) {
				leftHeld = false;
				rightHeld = false;
				state = 2;
			}
			break;
		case 2: // 左软键=是，右软键=否
			if (leftHeld) {
				answer(true);
			} else if (rightHeld) {
				answer(false);
			}
			break;
		default:
			break;
		}
	}

	/*
	 * 设置声音并回到先前的画面
	 */
	private void answer(boolean sound) {
		leftHeld = false;
		rightHeld = false;
		GameScreen.setSoundEnabled(sound);
		state = 0;
		paintMode = -1;
		// Stops run after this pass, and onRefresh then paints nothing more.
		running = false;
		Display.getDisplay(midlet).setCurrent(previous);
	}

	/*
	 * 刷新画面
	 */
	public void onRefresh() {
		if (!running) {
			return;
		}
		repaint();
		serviceRepaints();
	}
}
