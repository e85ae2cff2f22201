/*
 * Stand-in for the app's backend (which can't be had): the captcha image of validateImg.html, four
 * digits drawn from a 5x7 dot font (no system fonts needed) on a PNG the app shows. Part of the
 * backend stand-in in stubs/server.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

public class Captcha {

	private static final String[][] DIGITS = {
			{ "01110", "10001", "10011", "10101", "11001", "10001", "01110" },
			{ "00100", "01100", "00100", "00100", "00100", "00100", "01110" },
			{ "01110", "10001", "00001", "00010", "00100", "01000", "11111" },
			{ "11110", "00001", "00001", "01110", "00001", "00001", "11110" },
			{ "00010", "00110", "01010", "10010", "11111", "00010", "00010" },
			{ "11111", "10000", "11110", "00001", "00001", "10001", "01110" },
			{ "00110", "01000", "10000", "11110", "10001", "10001", "01110" },
			{ "11111", "00001", "00010", "00100", "01000", "01000", "01000" },
			{ "01110", "10001", "10001", "01110", "10001", "10001", "01110" },
			{ "01110", "10001", "10001", "01111", "00001", "00010", "01100" } };

	private static final int WIDTH = 100;
	private static final int HEIGHT = 40;
	private static final int SCALE = 4;

	private static final Random RANDOM = new Random();

	public static String newCode() {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			code.append(RANDOM.nextInt(10));
		}
		return code.toString();
	}

	public static byte[] png(String code) throws IOException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				image.setRGB(x, y, RANDOM.nextInt(12) == 0 ? 0xb0b0b0 : 0xf2f2f2);
			}
		}
		for (int i = 0; i < code.length(); i++) {
			String[] glyph = DIGITS[code.charAt(i) - '0'];
			int left = 4 + i * 24;
			int top = 4 + RANDOM.nextInt(6);
			int color = new int[] { 0x1f4e9c, 0x9c1f3c, 0x1f7a3a, 0x5a2a8a }[i];
			for (int row = 0; row < glyph.length; row++) {
				for (int col = 0; col < glyph[row].length(); col++) {
					if (glyph[row].charAt(col) == '1') {
						for (int dx = 0; dx < SCALE; dx++) {
							for (int dy = 0; dy < SCALE; dy++) {
								image.setRGB(left + col * SCALE + dx, top + row * SCALE + dy, color);
							}
						}
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
