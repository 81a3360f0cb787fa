/*
 * Gives MINA a text-line codec fixed to UTF-8 in both directions, whatever the platform's default
 * charset.
 */
package com.melmera.push.mina;

import java.nio.charset.StandardCharsets;

import org.apache.mina.filter.codec.textline.TextLineCodecFactory;

/**
 * UTF-8 text lines, as both ends speak them.
 */
public class MyTextLineCodecFactory extends TextLineCodecFactory {
	public MyTextLineCodecFactory() {
		super(StandardCharsets.UTF_8);
	}
}
