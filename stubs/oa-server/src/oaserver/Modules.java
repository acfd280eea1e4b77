// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

/** Registers the module endpoints: each module adds its XxxApi.register(s); line under its own marker. */
final class Modules {

	private Modules() {
	}

	static void registerAll(OaServer s) {
		// issue 3: org tree
		OrgApi.register(s);

		// issue 4: notices and news

		// issue 5: email
		EmailApi.register(s);

		// issue 6: workflow

		// issue 7: documents

		// issue 8: calendar

		// issue 9: diary

		// issue 10: file cabinet

		// issue 11: address book

		// issue 12: weather

		// issue 13: timeline and supervision

		// issue 14: data collection

		// issue 15: meetings

		// issue 16: accidents

		// issue 17: illegal parking

		// issue 18: footprint

		// issue 19: attendance records

		// issue 20: attendance requests

		// issue 21: periodicals

		// issue 22: discussion

		// issue 23: messages

		// issue 24: web apps

		// issue 25: settings and start chain

	}
}
