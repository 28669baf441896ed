package de.evlator.httpx;

public final class R {

	private R() {
	}

}
