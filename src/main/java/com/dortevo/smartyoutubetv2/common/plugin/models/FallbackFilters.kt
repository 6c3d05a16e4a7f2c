/*
 * Holds three fixed filter option lists: genres, countries and release years. Each entry is a
 * CategoryItem pairing a Vietnamese display name with a URL-style slug. The object builds the
 * lists once, on first access, and every caller shares those same instances.
 */
package com.dortevo.smartyoutubetv2.common.plugin.models

/**
 * The lists cannot be resized, but CategoryItem has var fields. Assigning a new name or slug to an
 * element changes it for every other reader of these lists.
 */
object FallbackFilters {
    /**
     * Has 35 entries. Each slug is the display name lowercased, with diacritics removed, đ written
     * as d, and words joined by hyphens, so "Hành Động" becomes "hanh-dong". Other symbols are
     * dropped and runs of separators collapse, so "Phim 18+" gives "phim-18" and "Âm Nhạc - TV"
     * gives "am-nhac-tv".
     */
    val defaultGenres: List<CategoryItem> = listOf(
        CategoryItem("Hành Động", "hanh-dong"),
        CategoryItem("Cổ Trang", "co-trang"),
        CategoryItem("Chiến Tranh", "chien-tranh"),
        CategoryItem("Hài Hước", "hai-huoc"),
        CategoryItem("Hình Sự", "hinh-su"),
        CategoryItem("Kinh Dị", "kinh-di"),
        CategoryItem("Phiêu Lưu", "phieu-luu"),
        CategoryItem("Tâm Lý", "tam-ly"),
        CategoryItem("Thần Thoại", "than-thoai"),
        CategoryItem("Tình Cảm", "tinh-cam"),
        CategoryItem("Tài Liệu", "tai-lieu"),
        CategoryItem("Võ Thuật", "vo-thuat"),
        CategoryItem("Viễn Tưởng", "vien-tuong"),
        CategoryItem("Hoạt Hình", "hoat-hinh"),
        CategoryItem("Âm Nhạc", "am-nhac"),
        CategoryItem("Thể Thao", "the-thao"),
        CategoryItem("Khoa Học", "khoa-hoc"),
        CategoryItem("Gia Đình", "gia-dinh"),
        CategoryItem("Bí Ẩn", "bi-an"),
        CategoryItem("Học Đường", "hoc-duong"),
        CategoryItem("Kinh Điển", "kinh-dien"),
        CategoryItem("Phim 18+", "phim-18"),
        CategoryItem("TV Show", "tv-show"),
        CategoryItem("Chương Trình Truyền Hình", "chuong-trinh-truyen-hinh"),
        CategoryItem("Talk Show", "talk-show"),
        CategoryItem("Game Show", "game-show"),
        CategoryItem("Thực Tế", "thuc-te"),
        CategoryItem("Phim Ngắn", "phim-ngan"),
        CategoryItem("Âm Nhạc - TV", "am-nhac-tv"),
        CategoryItem("Khoa Học - Giáo Dục", "khoa-hoc-giao-duc"),
        CategoryItem("Phim Lẻ", "phim-le"),
        CategoryItem("Phim Bộ", "phim-bo"),
        CategoryItem("Phim Chiếu Rạp", "phim-chieu-rap"),
        CategoryItem("Quốc Gia Khác", "quoc-gia-khac"),
        CategoryItem("Netflix", "netflix")
    )

    /**
     * Has 32 entries and follows the same slug rule as the genres. For example, "Ý" gives "y",
     * "México" gives "mexico", and "Đài Loan" gives "dai-loan".
     */
    val defaultCountries: List<CategoryItem> = listOf(
        CategoryItem("Âu Mỹ", "au-my"),
        CategoryItem("Anh", "anh"),
        CategoryItem("Ấn Độ", "an-do"),
        CategoryItem("Bồ Đào Nha", "bo-dao-nha"),
        CategoryItem("Brazil", "brazil"),
        CategoryItem("Canada", "canada"),
        CategoryItem("Châu Âu", "chau-au"),
        CategoryItem("Châu Mỹ", "chau-my"),
        CategoryItem("Châu Phi", "chau-phi"),
        CategoryItem("Châu Úc", "chau-uc"),
        CategoryItem("Đài Loan", "dai-loan"),
        CategoryItem("Đan Mạch", "dan-mach"),
        CategoryItem("Đức", "duc"),
        CategoryItem("Hà Lan", "ha-lan"),
        CategoryItem("Hàn Quốc", "han-quoc"),
        CategoryItem("Hồng Kông", "hong-kong"),
        CategoryItem("Indonesia", "indonesia"),
        CategoryItem("México", "mexico"),
        CategoryItem("Mỹ", "my"),
        CategoryItem("Nam Phi", "nam-phi"),
        CategoryItem("Nga", "nga"),
        CategoryItem("Nhật Bản", "nhat-ban"),
        CategoryItem("Pháp", "phap"),
        CategoryItem("Philippines", "philippines"),
        CategoryItem("Quốc Gia Khác", "quoc-gia-khac"),
        CategoryItem("Tây Ban Nha", "tay-ban-nha"),
        CategoryItem("Thái Lan", "thai-lan"),
        CategoryItem("Thổ Nhĩ Kỳ", "tho-nhi-ky"),
        CategoryItem("Trung Quốc", "trung-quoc"),
        CategoryItem("Úc", "uc"),
        CategoryItem("Việt Nam", "viet-nam"),
        CategoryItem("Ý", "y")
    )

    /**
     * Has 27 entries, from 2026 down to 2000 with the newest first, and each name equals its slug.
     * The range is written out by hand, so a later year appears only once an entry for it is added
     * here.
     */
    val defaultYears: List<CategoryItem> = listOf(
        CategoryItem("2026", "2026"),
        CategoryItem("2025", "2025"),
        CategoryItem("2024", "2024"),
        CategoryItem("2023", "2023"),
        CategoryItem("2022", "2022"),
        CategoryItem("2021", "2021"),
        CategoryItem("2020", "2020"),
        CategoryItem("2019", "2019"),
        CategoryItem("2018", "2018"),
        CategoryItem("2017", "2017"),
        CategoryItem("2016", "2016"),
        CategoryItem("2015", "2015"),
        CategoryItem("2014", "2014"),
        CategoryItem("2013", "2013"),
        CategoryItem("2012", "2012"),
        CategoryItem("2011", "2011"),
        CategoryItem("2010", "2010"),
        CategoryItem("2009", "2009"),
        CategoryItem("2008", "2008"),
        CategoryItem("2007", "2007"),
        CategoryItem("2006", "2006"),
        CategoryItem("2005", "2005"),
        CategoryItem("2004", "2004"),
        CategoryItem("2003", "2003"),
        CategoryItem("2002", "2002"),
        CategoryItem("2001", "2001"),
        CategoryItem("2000", "2000")
    )
}
