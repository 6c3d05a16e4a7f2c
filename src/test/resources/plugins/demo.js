// Test plugin (plain ES5) for the OPhim API of the stand-in web host.
var BASE = "https://ophim1.com/v1/api";
var IMG = "https://img.ophim1.com/uploads/movies/";
function getManifest() {
    return JSON.stringify({id: "demo", name: "Demo", version: "1.0.0", baseUrl: BASE, type: "MOVIE"});
}
function getHomeSections() {
    return JSON.stringify([{slug: "phim-bo", title: "Series", type: "Horizontal", path: "danh-sach"}]);
}
function getPrimaryCategories() {
    return JSON.stringify([{name: "Action", slug: "hanh-dong"}, {name: "Romance", slug: "tinh-cam"}]);
}
function getUrlList(slug, opts) {
    var o = JSON.parse(opts);
    return BASE + "/the-loai/" + slug + "?page=" + o.page + "&limit=2";
}
function mapItem(m) {
    return {id: m.slug, title: m.name, posterUrl: IMG + m.poster_url, year: String(m.year), episode_current: m.episode_current};
}
function parseListResponse(body, url) {
    var d = JSON.parse(body).data, items = [];
    for (var i = 0; i < d.items.length; i++) items.push(mapItem(d.items[i]));
    var p = d.params.pagination, pages = Math.ceil(p.totalItems / p.totalItemsPerPage);
    return JSON.stringify({items: items, pagination: {currentPage: p.currentPage, totalPages: pages,
        totalItems: p.totalItems, hasNext: p.currentPage < pages}});
}
function getUrlDetail(slug) { return BASE + "/phim/" + slug; }
function parseMovieDetail(body, url) {
    var m = JSON.parse(body).data.item, servers = [];
    for (var i = 0; i < m.episodes.length; i++) {
        var eps = [], data = m.episodes[i].server_data;
        for (var j = 0; j < data.length; j++) eps.push({name: data[j].name, slug: data[j].slug, id: data[j].link_embed});
        servers.push({name: m.episodes[i].server_name, episodes: eps});
    }
    return JSON.stringify({id: m.slug, title: m.name, year: m.year, rating: m.tmdb.vote_average, servers: servers});
}
function getUrlSearch(q, opts) {
    return BASE + "/tim-kiem?keyword=" + encodeURIComponent(q) + "&page=" + JSON.parse(opts).page;
}
function parseSearchResponse(body, url) { return parseListResponse(body, url); }
// Episode player: finds the episode whose embed link was chosen and gives its stream.
function parseDetailResponse(body, url) {
    var eps = JSON.parse(body).data.item.episodes;
    for (var i = 0; i < eps.length; i++)
        for (var j = 0; j < eps[i].server_data.length; j++)
            if (eps[i].server_data[j].link_embed == url)
                return JSON.stringify({url: eps[i].server_data[j].link_m3u8, headers: {Referer: BASE}});
    return null;
}
