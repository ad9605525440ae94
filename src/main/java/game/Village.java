package game;

/**
 * Quest data for the quests page: the current quest (1-based, 0 = none) and the tables it reads.
 */
public final class Village {

	public static int selected;
	public static int villageDone;
	public static final String[] villageNames = {
		"Đánh bại bọ cánh cứng của lũ trẻ làng bên để giành lại bãi cỏ.",
		"Tìm phiến đá bí ẩn bị rơi ở khu rừng phía tây.",
		"Giúp dân làng đuổi lũ côn trùng khỏi ruộng lúa.",
		"Mang thư của trưởng làng đến ngọn hải đăng.",
		"Thắng trận đấu bọ cánh cứng với cao thủ của làng.",
	};
	public static final String[] villageLeaders = {
		"Bãi cỏ bị chiếm",
		"Phiến đá thất lạc",
		"Ruộng lúa gặp nạn",
		"Lá thư khẩn",
		"Cao thủ đấu bọ",
	};
	public static final int[] villageGold = {100, 150, 200, 250, 300};

	/** Makes quest n (1-based) the current one; 0 clears it. */
	public static void setProgress(int n) {
		selected = n;
	}
}
