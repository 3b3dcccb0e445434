/*
 * Android Path extended with an int size and a boolean touchOrEraser.
 */
package fentetix.com.masaike;

import android.graphics.Path;

public class MyPath extends Path {
	// 笔刷大小
	int size;
	// 是否是橡皮擦
	boolean touchOrEraser;
}
