// Office-server stand-in for tests and local runs (the real office server can't be had).
package oaserver;

/** Registers the module endpoints: each module adds its XxxApi.register(s); line under its own marker. */
final class Modules {

	private Modules() {
	}

	static void registerAll(OaServer s) {
		// org tree
		OrgApi.register(s);

		// notices and news
		NoticesApi.register(s);

		// email
		EmailApi.register(s);

		// workflow
		WorkflowApi.register(s);

		// documents
		DocumentApi.register(s);

		// calendar
		CalendarApi.register(s);

		// diary
		DiaryApi.register(s);

		// file cabinet
		FilesApi.register(s);

		// address book
		ContactApi.register(s);

		// weather
		WeatherApi.register(s);

		// timeline and supervision
		TimelineApi.register(s);

		// data collection
		CollectApi.register(s);

		// meetings
		MeetingApi.register(s);

		// accidents
		AccidentApi.register(s);

		// illegal parking
		IllegalApi.register(s);

		// footprint
		FootprintApi.register(s);

		// attendance records
		AttendanceRecordApi.register(s);

		// attendance requests
		AttendanceRequestApi.register(s);

		// periodicals
		PeriodicalApi.register(s);

		// discussion
		DiscussApi.register(s);

		// messages
		MessageApi.register(s);

		// web apps
		WebAppsApi.register(s);

		// settings and start chain
		StartApi.register(s);

	}
}
