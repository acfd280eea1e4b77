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
		NoticesApi.register(s);

		// issue 5: email
		EmailApi.register(s);

		// issue 6: workflow
		WorkflowApi.register(s);

		// issue 7: documents
		DocumentApi.register(s);

		// issue 8: calendar
		CalendarApi.register(s);

		// issue 9: diary
		DiaryApi.register(s);

		// issue 10: file cabinet
		FilesApi.register(s);

		// issue 11: address book
		ContactApi.register(s);

		// issue 12: weather
		WeatherApi.register(s);

		// issue 13: timeline and supervision
		TimelineApi.register(s);

		// issue 14: data collection
		CollectApi.register(s);

		// issue 15: meetings
		MeetingApi.register(s);

		// issue 16: accidents
		AccidentApi.register(s);

		// issue 17: illegal parking
		IllegalApi.register(s);

		// issue 18: footprint
		FootprintApi.register(s);

		// issue 19: attendance records
		AttendanceRecordApi.register(s);

		// issue 20: attendance requests
		AttendanceRequestApi.register(s);

		// issue 21: periodicals
		PeriodicalApi.register(s);

		// issue 22: discussion
		DiscussApi.register(s);

		// issue 23: messages
		MessageApi.register(s);

		// issue 24: web apps
		WebAppsApi.register(s);

		// issue 25: settings and start chain
		StartApi.register(s);

	}
}
