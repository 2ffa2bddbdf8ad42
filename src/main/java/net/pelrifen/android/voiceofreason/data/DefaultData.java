/*
 * Static seed data: each FEEDS row is a feed URL, display title and file name, each FILTERS row is
 * one group of keywords, and a default filter title sits alongside them.
 */
package net.pelrifen.android.voiceofreason.data;

public class DefaultData {
	//[[url, title, filename],[url1, title1, filename1]...]
	public static final String[][] FEEDS = {
		{"https://echo.msk.ru/interview/rss-audio.xml", "Эхо Москвы", "Echo_of_Moscow"}
	};

	//[[keyword, keyword1...],[keyword2...]...]
	public static final String[][] FILTERS = {
		{"Юлия Латынина"},
		{"Цена победы"},
		{"Сергей Пархоменко"},
		{"Сергей Алексашенко"},
		{"Николай Сванидзе"},
		{"Екатерина Шульман"},
		{"Евгения Альбац"},
		{"Глеб Павловский"},
		{"Виктор Шендерович"},
		{"Алексей Венедиктов", "Персонально ваш"},
		{"Алексей Венедиктов", "Особое мнение"},
		{"Александр Плющев", "Точка"}
	};
	public static final String DEFAULT_FILTER_TITLE = "";
}
