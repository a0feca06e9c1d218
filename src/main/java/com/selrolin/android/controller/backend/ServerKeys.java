package com.selrolin.android.controller.backend;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ServerKeys {

	/** The charset of free text sent to the server, such as a card's alias. */
	public static final Charset CHAR_SET_ENCODE = StandardCharsets.UTF_8;
}
