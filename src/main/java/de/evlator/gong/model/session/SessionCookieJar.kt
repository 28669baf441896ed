package de.evlator.gong.model.session

import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Really simple CookieJar implementation, we support any Cookie received and send them with the next request, too.
 */
class SessionCookieJar : CookieJar {

	private val storage = CopyOnWriteArrayList<Cookie>();

	/**
	 * Drops expired cookies on every load, then returns only those matching the request URL.
	 */
	override fun loadForRequest(url: HttpUrl): List<Cookie> {
		// checking for expired cookies, since we use a simple list here.
		var i = storage.size - 1;

		while (i >= 0) {
			val cookie = storage[i];

			if (cookie.expiresAt < System.currentTimeMillis())
				storage.removeAt(i);

			i--;
		}

		return storage.filter { cookie -> cookie.matches(url) }
	}

	override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
		// A received cookie replaces any stored one with the same name, domain and path.
		for (cookie in cookies) {
			storage.removeAll { it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path };
			storage.add(cookie);
		}
	}

	fun add(cookie: Cookie) {
		storage.add(cookie);
	}

	fun clearCookies() {
		storage.clear();
	}
}
