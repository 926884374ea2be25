/*
 * Sets MainCanvas's static width and height from the last two arguments of init, the only values
 * stored.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

/*
 * 类ScreenLayout - 启动画面的布局尺寸
 */
public final class ScreenLayout {

	/*
	 * 设置MainCanvas的宽高
	 */
	public static void init(MIDlet midlet, int leftSoftKey, int rightSoftKey, int selectKey, boolean portrait,
			boolean showOrientationHint, int period, int w, int h) {
		MainCanvas.width = w;
		MainCanvas.height = h;
	}
}
