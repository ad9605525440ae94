package st.moregame;

/**
 * Fee items and "more games" cards. Items: 0 full game, 1 gold (+1000), 2 revive, 3 beetle level
 * max. Limited items are bought once (after itemSends messages); the others may be bought again.
 * The ports and contents are examples: billing goes through a stand-in that always fails.
 */
public final class MoreGameData {

    public static final int itemCount = 4;
    public static final String[] itemNames = {
        "“Mở khóa toàn bộ game”: ",
        "“1000 vàng”: ",
        "“Hồi sinh tại chỗ”: ",
        "“Bọ cánh cứng cấp tối đa”: ",
    };
    /** Total fee of each item; one message costs itemFees / itemSends. */
    public static final int[] itemFees = {30000, 15000, 5000, 15000};
    /** Messages each item needs; never 0. Not final: FeeMode "1" sets item 0 to one message. */
    public static int[] itemSends = {2, 1, 1, 1};
    public static final boolean[] limited = {true, false, false, true};
    public static final String[] waitTexts = {
        "Đang gửi tin nhắn, vui lòng chờ",
        "Đang gửi tin nhắn, vui lòng chờ",
        "Đang gửi tin nhắn, vui lòng chờ",
        "Đang gửi tin nhắn, vui lòng chờ",
    };
    public static final String[] failTexts = {
        "Gửi tin nhắn thất bại, chưa mở khóa được toàn bộ game. Bấm phím trái để thử lại, phím phải để quay lại.",
        "Gửi tin nhắn thất bại, chưa nhận được vàng. Bấm phím trái để thử lại, phím phải để quay lại.",
        "Gửi tin nhắn thất bại, không thể hồi sinh. Bấm phím trái để thử lại, phím phải để quay lại.",
        "Gửi tin nhắn thất bại, bọ cánh cứng chưa lên cấp. Bấm phím trái để thử lại, phím phải để quay lại.",
    };
    public static final String[] successTexts = {
        "Mở khóa thành công! Bạn có thể chơi tất cả các màn.",
        "Mua thành công! Bạn nhận được 1000 vàng.",
        "Hồi sinh thành công! Tiếp tục cuộc phiêu lưu nào.",
        "Thành công! Bọ cánh cứng đã đạt cấp tối đa.",
    };
    public static final String[] smsPorts = {"10660000", "10660000", "10660000", "10660000"};
    public static final String[] smsContents = {"EXAMPLE0", "EXAMPLE1", "EXAMPLE2", "EXAMPLE3"};
    /** Port and message size of the paid request (FeeMode "0"). */
    public static final String[] altPorts = {"10660001", "10660001", "10660001", "10660001"};
    public static final int[] altSizes = {1, 1, 1, 1};
    /** true: the item's own port and content; false: a test message. */
    public static boolean realPayment = true;
    /** Title of each of the three games on the more-games page (game id - 1). */
    public static final String[][] titles = {
        {"Phiêu Lưu Đi Cảnh 2"},
        {"Đua Xe Tí Hon"},
        {"Bắn Bóng Vui"},
    };
    /** Three description lines under each game's preview. */
    public static final String[][] rowLabels = {
        {"Phiêu lưu tiếp trên đảo mới", "Thêm bạn đồng hành", "Thêm bọ cánh cứng"},
        {"Đua xe trên đường phố nhỏ", "Mười hai đường đua", "Nâng cấp xe của bạn"},
        {"Bắn bóng cùng màu", "Hơn trăm màn chơi", "Chơi mãi không chán"},
    };
}
