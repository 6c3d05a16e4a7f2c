/*
 * Builds the settings dialogs for IPTV playlist sources: choosing, adding (by typed URL, device
 * file picker or storage scan), removing and reloading them, plus subtitle-translation download
 * and TTS reading controls. Every dialog is rebuilt on demand from the current list in the shared
 * M3uSourceManager, and each option callback first closes the open dialog and then opens the next
 * screen or performs the change. Long work leaves the UI thread: switching sources fetches on a
 * worker thread with a 10-second limit, scanning runs through RxHelper, and the language model
 * downloads through ML Kit tasks. UI updates from those paths are posted back to the main looper
 * or run in result callbacks.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.okhttp.OkHttpManager;
import com.dortevo.sharedutils.rx.OnResult;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.m3u.cache.M3uCache;
import com.dortevo.smartyoutubetv2.common.m3u.parser.M3uParser;
import com.dortevo.smartyoutubetv2.common.m3u.scanner.M3uFileScanner;
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager;
import com.dortevo.smartyoutubetv2.common.utils.SimpleEditDialog;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.TvFilePickerActivity;
import com.dortevo.smartyoutubetv2.tv.ui.tabs.TabNavigationActivity;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Response;

/**
 * Presenter for managing IPTV / M3U playlist sources from the Settings menu
 */
public class IptvSettingsPresenter extends BasePresenter<Void> {
    /**
     * Holds the stored source list, the active index and the TTS rate and volume; every dialog
     * here reads from and writes to this one manager.
     */
    private final M3uSourceManager mSourceManager;

    /**
     * Private so callers go through instance(); the manager is fetched once per presenter and
     * reused by all its dialogs.
     */
    private IptvSettingsPresenter(Context context) {
        super(context);
        mSourceManager = M3uSourceManager.instance(context);
    }

    /**
     * Creates a fresh presenter on each call rather than caching one, so each caller's context is
     * the one used for dialogs and strings.
     */
    public static IptvSettingsPresenter instance(Context context) {
        return new IptvSettingsPresenter(context);
    }

    /**
     * Show the IPTV settings main menu
     */
    public void show() {
        // The dialog presenter collects the option items below and renders them when showDialog is
        // called at the end, so categories must be appended before showing.
        AppDialogPresenter settingsPresenter = AppDialogPresenter.instance(getContext());

        List<OptionItem> options = new ArrayList<>();

        // Select source
        options.add(UiOptionItem.from(getContext().getString(R.string.iptv_select_source),
                optionItem -> {
                    settingsPresenter.closeDialog();
                    showSourceList();
                }));

        // Add online source
        options.add(UiOptionItem.from(getContext().getString(R.string.iptv_add_online_source),
                optionItem -> {
                    settingsPresenter.closeDialog();
                    showAddOnlineSource();
                }));

        // Add a source from one file on the device. The TV shell handles the picker's result (1001).
        if (getContext() instanceof TabNavigationActivity) {
            // The callback casts the context to Activity to start the picker, which is why this
            // option is only offered under the TabNavigationActivity check; the picker opens only
            // after storage permission is ensured.
            options.add(UiOptionItem.from(getContext().getString(R.string.iptv_add_local_file),
                    optionItem -> {
                        settingsPresenter.closeDialog();
                        M3uFileScanner.INSTANCE.ensureStoragePermission(getContext(), () -> ((Activity) getContext())
                                .startActivityForResult(new Intent(getContext(), TvFilePickerActivity.class), 1001));
                    }));
        }

        //Mò trên file để quét luôn
        options.add(UiOptionItem.from("🔍 Quét tự động Stream (Auto-Scan)",
                optionItem -> {
                    // Unlike the picker entry, the scan is offered in every context because it
                    // needs no activity result.
                    settingsPresenter.closeDialog();
                    showAutoScan();
                }));

        // Remove source
        options.add(UiOptionItem.from(getContext().getString(R.string.iptv_remove_source),
                optionItem -> {
                    settingsPresenter.closeDialog();
                    showRemoveSource();
                }));

        // Quản lý EPG (XMLTV)
        options.add(UiOptionItem.from("📅 Quản lý Lịch phát sóng (EPG)",
                "Thêm, sửa, xóa & chọn nguồn EPG",
                optionItem -> {
                    settingsPresenter.closeDialog();
                    // EPG management lives in its own presenter; this entry only hands over the
                    // context.
                    EpgSettingsPresenter.instance(getContext()).show();
                }));

        // Reload channels (Dự phòng)
        options.add(UiOptionItem.from(getContext().getString(R.string.iptv_reload_channels),
                optionItem -> reloadChannels()));

        settingsPresenter.appendStringsCategory("Menu Cài đặt Stream", options);
        settingsPresenter.showDialog(getContext().getString(R.string.settings_iptv_sources));
    }

    /**
     * Show the list of available M3U sources with Fixed 10-second timeout handling
     */
    private void showSourceList() {
        // The source list is read fresh each time, so the radio list reflects any add or remove
        // done since the last visit.
        AppDialogPresenter settingsPresenter = AppDialogPresenter.instance(getContext());
        List<M3uSourceManager.M3uSourceItem> sources = mSourceManager.getSources();

        List<OptionItem> options = new ArrayList<>();

        // An empty list still gets a single no-op item so the dialog is never shown blank.
        if (sources.isEmpty()) {
            options.add(UiOptionItem.from(getContext().getString(R.string.iptv_no_sources),
                    optionItem -> {}));
        } else {
            for (int i = 0; i < sources.size(); i++) {
                M3uSourceManager.M3uSourceItem source = sources.get(i);
                // Copied into an effectively final local so each callback captures its own
                // position instead of the loop variable.
                int index = i;

                String title = source.isLocalFile ? ("📂 " + source.name) : ("🌐 " + source.name);

                options.add(UiOptionItem.from(
                        title,
                        source.url,
                        optionItem -> {
                            // Selection follows a fixed order: show progress, save the new active
                            // index, clear cached channels, flag the browse screen, then test-load
                            // the playlist off the main thread.
                            settingsPresenter.closeDialog();

                            // 1. Dialog đang tải
                            ProgressDialog progressDialog = new ProgressDialog(getContext());
                            progressDialog.setMessage("Đang đổi nguồn: " + source.name + "...");
                            progressDialog.setCancelable(false);
                            progressDialog.setIndeterminate(true);
                            // The dialog is not cancelable, so it stays until one of the
                            // main-thread posts below dismisses it.
                            progressDialog.show();

                            // Lưu trạng thái nguồn vào Preferences
                            mSourceManager.setActiveSource(index);

                            // 2. quét sạch cache dữ liệu kênh
                            M3uCache cache = new M3uCache(getContext());
                            cache.clearCache();

                            // 3. reset trạng thái Fragment
                            try {
                                // The browse fragment is reached by reflection and its static
                                // sSourceChanged flag is set to true; if the class or field cannot
                                // be found, the exception is swallowed and the switch continues.
                                Class<?> browseFragmentClass = Class.forName("com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvBrowseFragment");
                                browseFragmentClass.getField("sSourceChanged").setBoolean(null, true);
                            } catch (Exception e) {

                            }

                            // 4. thread kiêm hãm kết nối chống treo 10 giây
                            new Thread(() -> {
                                // A single-thread executor is used so the fetch can be waited on
                                // with a timeout and interrupted; the outer thread keeps that
                                // blocking wait off the UI thread.
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                Future<?> future = executor.submit(() -> {
                                    try {
                                        M3uParser.fetchChannels(source.url);
                                    } catch (Exception e) {
                                        // Checked exceptions from the fetch are wrapped so the
                                        // lambda can be submitted as a Runnable; future.get then
                                        // reports them wrapped in an ExecutionException.
                                        throw new RuntimeException(e);
                                    }
                                });

                                try {
                                    // Blocks the outer worker for up to 10,000 ms; the channel
                                    // list itself is not kept here, only success or failure
                                    // matters.
                                    future.get(10000, TimeUnit.MILLISECONDS);

                                    // Dialogs and messages must be touched on the UI thread, so
                                    // results are posted to a main-looper Handler.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        progressDialog.dismiss();
                                        MessageHelpers.showMessage(getContext(), getContext().getString(R.string.iptv_source_selected, source.name));
                                    });

                                } catch (final Exception e) {
                                    // Interrupts the fetch if it is still running, e.g. after a
                                    // timeout, so the worker does not keep loading in the
                                    // background.
                                    future.cancel(true);

                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        progressDialog.dismiss();

                                        String errorMsg;
                                        // A timeout gets its own message; any other failure shows
                                        // the exception's message, or a fallback text when that
                                        // message is null.
                                        if (e instanceof TimeoutException) {
                                            errorMsg = "Hết thời gian chờ (10s). Kiểm tra lại mạng hoặc URL nguồn.";
                                        } else {
                                            errorMsg = "Lỗi: " + (e.getMessage() != null ? e.getMessage() : "không xác định");
                                        }

                                        Toast.makeText(getContext(),
                                                getContext().getString(R.string.iptv_load_failed) + "\n" + errorMsg,
                                                Toast.LENGTH_LONG).show();
                                    });
                                } finally {
                                    // Runs on both paths so the executor's thread is released
                                    // whether the fetch finished, failed or timed out.
                                    executor.shutdownNow();
                                }
                            }).start();
                        },
                        i == mSourceManager.getActiveSourceIndex()
                ));
            }
        }

        settingsPresenter.appendRadioCategory(getContext().getString(R.string.iptv_select_source), options);
        settingsPresenter.showDialog(getContext().getString(R.string.iptv_select_source));
    }

    //==========================================
    // Hàm xử lý cài đặt bù phụ đề Media3 & TTS
    //==========================================
    public void showSubtitleTranslationOptions() {
        // Builds a one-entry menu whose only action starts the offline language-pack download.
        AppDialogPresenter settingsPresenter = AppDialogPresenter.instance(getContext());
        List<OptionItem> options = new ArrayList<>();

        // Nút 1: Tải gói dịch Tiếng Việt ngoại tuyến kèm hộp thoại chờ
        options.add(UiOptionItem.from("Tải Gói Dịch Tiếng Việt & Cài đặt TTS", optionItem -> {
            settingsPresenter.closeDialog();
            downloadLanguagePackWithProgress();
        }));

        settingsPresenter.appendStringsCategory("Tiện ích Phụ đề (Media3)", options);
        settingsPresenter.showDialog("Tiện ích Phụ đề");
    }

    //==========================================
    // Cài đặt tốc độ đọc (hỗ trợ TV)
    //==========================================
    public void showTtsReadSettings() {
        // The dialog is assembled entirely in code, with sizes scaled by screen density (24 dp
        // padding becomes 48 px at density 2.0).
        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        float d = getContext().getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(24 * d);
        root.setPadding(pad, pad, pad, (int)(16 * d));
        root.setBackgroundColor(0xFF222222);

        TextView title = new TextView(getContext());
        title.setText("Cài đặt Đọc phụ đề (TTS)");
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        // Tốc độ
        float currentRate = mSourceManager.getTtsSpeechRate();
        final TextView speedValue = new TextView(getContext());
        speedValue.setText(String.format(Locale.US, "Tốc độ đọc: %.2fx", currentRate));
        speedValue.setTextColor(0xFFFFA500);
        speedValue.setTextSize(14);
        speedValue.setPadding(0, (int)(18 * d), 0, (int)(4 * d));
        root.addView(speedValue);

        SeekBar speedBar = new SeekBar(getContext());
        // Fifty steps of 0.05x starting at 0.5x give a rate range of 0.5x to 3.0x.
        speedBar.setMax(50);
        // Vị trí thanh trượt: mỗi bước 0.05x, bắt đầu từ 0.5x
        speedBar.setProgress(Math.round(Math.max(0f, Math.min(currentRate - 0.5f, 50) / 0.05f)));
        applyTvFocusToSeekBar(speedBar, speedValue);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // Ignoring non-user changes keeps the initial setProgress call from writing the
                // rate back to preferences.
                if (!fromUser) return;
                // Inverse of the mapping above: step 10 gives 0.5 + 10 * 0.05 = 1.0x; each user
                // move is saved immediately, with no separate confirm.
                float rate = 0.5f + (progress * 0.05f);
                speedValue.setText(String.format(Locale.US, "Tốc độ đọc: %.2fx", rate));
                mSourceManager.setTtsSpeechRate(rate);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        root.addView(speedBar);

        // Âm lượng
        float currentVolume = mSourceManager.getTtsVolume();
        final TextView volumeValue = new TextView(getContext());
        volumeValue.setText(String.format(Locale.US, "Âm lượng đọc: %d%%", Math.round(currentVolume * 100f)));
        volumeValue.setTextColor(0xFFFFA500);
        volumeValue.setTextSize(14);
        volumeValue.setPadding(0, (int)(18 * d), 0, (int)(4 * d));
        root.addView(volumeValue);

        SeekBar volumeBar = new SeekBar(getContext());
        // Progress is a percentage with a ceiling of 200, so volume runs from 0.0 to 2.0 times; a
        // stored 0.8 opens at step 80.
        volumeBar.setMax(200);
        volumeBar.setProgress(Math.round(currentVolume * 100f));
        applyTvFocusToSeekBar(volumeBar, volumeValue);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                if (!fromUser) return;
                volumeValue.setText(String.format(Locale.US, "Âm lượng đọc: %d%%", progress));
                // Saved on every user change as a fraction, e.g. step 150 stores 1.5.
                mSourceManager.setTtsVolume(progress / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        root.addView(volumeBar);

        // Nút đóng
        TextView closeBtn = new TextView(getContext());
        closeBtn.setText("ĐÓNG");
        closeBtn.setTextColor(0xFFFFA500);
        closeBtn.setTextSize(15);
        closeBtn.setTypeface(null, Typeface.BOLD);
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setPadding( 0, pad, 0, (int)(4 * d));
        // Clickable and focusable so a TV remote's DPAD can reach it and press it like a button.
        closeBtn.setClickable(true);
        closeBtn.setFocusable(true);
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        root.addView(closeBtn);

        dialog.setContentView(root);

        if (dialog.getWindow() != null) {
            int widthPixels = getContext().getResources().getDisplayMetrics().widthPixels;
            // The dialog takes 70% of the screen width and only as much height as its rows need.
            int dialogWidth = (int)(widthPixels * 0.7f);
            dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A transparent window background leaves the root layout's dark color as the only
            // visible backdrop.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }

        dialog.show();
        // Focus is requested after show so the remote starts on the close button and can move up
        // to the sliders.
        closeBtn.requestFocus();
    }

    /**
     * Áp dụng visual focus state cho SeekBar hỗ trợ điều khiển bằng nút bấm điều khiển TV (DPAD)
     */
    private void applyTvFocusToSeekBar(final SeekBar seekBar, final TextView label) {
        // Gives a slider a visible focus state for DPAD navigation: it becomes focusable, gets
        // padding and a dim rounded background, and swaps to an orange highlight with brighter
        // tints while focused.
        if (seekBar == null) return;
        float d = getContext().getResources().getDisplayMetrics().density;
        int pad = (int)(16 * d);
        seekBar.setPadding(pad, (int)(8 * d), pad, (int)(8 * d));
        seekBar.setFocusable(true);

        final GradientDrawable normalBg = new GradientDrawable();
        normalBg.setCornerRadius(8 * d);
        normalBg.setColor(0x11FFFFFF);
        normalBg.setStroke((int)(1 * d), 0x22FFFFFF);

        final GradientDrawable focusedBg = new GradientDrawable();
        focusedBg.setCornerRadius(8 * d);
        focusedBg.setColor(0x44FF9800);
        focusedBg.setStroke((int)(2 * d), 0xFFFF9800);

        seekBar.setBackground(normalBg);
        seekBar.setProgressTintList(ColorStateList.valueOf(0xAAFF9800));
        seekBar.setThumbTintList(ColorStateList.valueOf(0xAAFFFFFF));

        // Both backgrounds are built once and swapped here, and the label, when given, turns
        // orange on focus and white on blur.
        seekBar.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackground(hasFocus ? focusedBg : normalBg);
            seekBar.setProgressTintList(ColorStateList.valueOf(hasFocus ? 0xFFFF9800 : 0xAAFF9800));
            seekBar.setThumbTintList(ColorStateList.valueOf(hasFocus ? 0xFFFFFFFF : 0xAAFFFFFF));
            if (label != null) {
                label.setTextColor(hasFocus ? 0xFFFF9800 : 0xFFFFFFFF);
            }
        });
    }

    private void downloadLanguagePackWithProgress() {
        // Not cancelable, so it stays until the download's success or failure listener dismisses
        // it.
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Đang tải gói dịch tiếng Việt (có thể mất vài phút)...");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // Default conditions set no network or charging requirement for the download.
        DownloadConditions conditions = new DownloadConditions.Builder().build();
        TranslatorOptions options = new TranslatorOptions.Builder()
                .setSourceLanguage(com.google.mlkit.nl.translate.TranslateLanguage.ENGLISH)
                .setTargetLanguage(com.google.mlkit.nl.translate.TranslateLanguage.VIETNAMESE)
                .build();
        // Requests the English-to-Vietnamese model; downloadModelIfNeeded completes without
        // downloading when the model is already on the device.
        Translator translator = Translation.getClient(options);

        translator.downloadModelIfNeeded(conditions)
                .addOnSuccessListener(aVoid -> {
                    progressDialog.dismiss();
                    // The translator is only used to fetch the model, so it is closed in both
                    // listeners to release the client.
                    translator.close();
                    MessageHelpers.showMessage(getContext(), "Tải gói dịch thành công!");
                })
                .addOnFailureListener(e -> {
                    progressDialog.dismiss();
                    translator.close();
                    MessageHelpers.showMessage(getContext(), "Lỗi tải gói dịch: " + e.getMessage());
                });
    }

    /**
     * Show dialog to add an online M3U source
     */
    private void showAddOnlineSource() {
        SimpleEditDialog.showTwoFields(
                getContext(),
                getContext().getString(R.string.iptv_add_online_source),
                getContext().getString(R.string.iptv_source_name_hint),
                getContext().getString(R.string.iptv_enter_url_hint),
                "", "",
                (name, url) -> {
                    // The URL is trimmed first so both the short-code lookup and the scheme check
                    // see the bare input.
                    url = url.trim();

                    // Check secret sources first
                    M3uSourceManager.M3uSourceItem secretSource = getSecretSource(url);
                    if (secretSource != null) {
                        mSourceManager.addSource(secretSource.name, secretSource.url, false);
                        MessageHelpers.showMessage(getContext(),
                                getContext().getString(R.string.iptv_source_added, secretSource.name));
                        return true;
                    } else {
                        // Add https:// prefix if missing
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            // Input without a scheme is assumed to be HTTPS.
                            url = "https://" + url;
                        }
                    }

                    // Use provided name or extract from URL
                    if (name == null || name.trim().isEmpty()) {
                        // A blank name falls back to the host part of the URL.
                        name = extractNameFromUrl(url);
                    } else {
                        name = name.trim();
                    }

                    // Resolve short URLs (follows HTTP redirects)
                    String resolvedUrl = resolveShortUrl(url);

                    mSourceManager.addSource(name, resolvedUrl, false);

                    // When resolution changed the URL, the message also shows what was typed next
                    // to the source name.
                    String message = resolvedUrl.equals(url)
                            ? getContext().getString(R.string.iptv_source_added, name)
                            : getContext().getString(R.string.iptv_source_added_resolved, name, url);
                    MessageHelpers.showMessage(getContext(), message);
                    return true;
                }
        );
    }

    /**
     * Resolve a short URL by following HTTP redirects (301/302/303/307/308).
     * Returns the final resolved URL, or the original if no redirect is found.
     */
    private String resolveShortUrl(String urlStr) {
        try {
            // A HEAD request reads only the status and headers, so the playlist body is not
            // downloaded.
            Response response = OkHttpManager.instance().doHeadRequest(urlStr);
            if (response != null) {
                int code = response.code();
                // Only these redirect codes are followed; any other status, a missing Location
                // header, or a null response returns the input unchanged.
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = response.header("Location");
                    if (location != null && !location.isEmpty()) {
                        // If it's a relative location, prepend the host from the original url
                        if (location.startsWith("/")) {
                            try {
                                URL originalUrl = new URL(urlStr);
                                location = originalUrl.getProtocol() + "://" + originalUrl.getAuthority() + location;
                            } catch (Exception ignored) {}
                        }
                        response.close();
                        // Recursively resolve the new location until it doesn't redirect anymore
                        return resolveShortUrl(location);
                    }
                }
                response.close();
            }
        } catch (Exception e) {
            // Any network or parsing error is logged and the method falls through to return the
            // original URL.
            e.printStackTrace();
        }
        return urlStr; // Fall back to original url if failed/no redirect
    }

    //==========================================
    // QUÉT FILE CỤC BỘ TỪ MÁY
    //==========================================
    private void showAutoScan() {
        // Scanning starts only once storage permission has been ensured, with startAutoScan as the
        // callback.
        M3uFileScanner scanner = M3uFileScanner.INSTANCE;
        scanner.ensureStoragePermission(getContext(), this::startAutoScan);
    }

    private void startAutoScan() {
        AppDialogPresenter presenter = AppDialogPresenter.instance(getContext());
        
        // A placeholder dialog shows progress while the scan runs and is closed in both the result
        // and error callbacks.
        presenter.appendSingleButton(UiOptionItem.from("Đang quét bộ nhớ tìm tệp IPTV (.m3u/.txt)...", null, false));
        presenter.showDialog("Quét tệp IPTV");

        M3uFileScanner scanner = M3uFileScanner.INSTANCE;
        // Scans the scanner's standard directories through RxHelper; the callbacks below receive
        // the list of found files or the error.
        RxHelper.execute(
                M3uFileScanner.scanIptvFiles(scanner.getStandardDirs(getContext())),
                (OnResult<List<File>>) files -> {
                    presenter.closeDialog();

                    if (files.isEmpty()) {
                        MessageHelpers.showMessage(getContext(), "Không tìm thấy tệp .M3U hoặc .TXT nào trên thiết bị!");
                        // When nothing is found, the main IPTV menu is reopened so the user is not
                        // left without a dialog.
                        show();
                        return;
                    }

                    // Hiển thị danh sách kèm Checkbox (CheckedCategory)
                    AppDialogPresenter selectionPresenter = AppDialogPresenter.instance(getContext());
                    // Parallel to the files list by index: each checkbox callback writes its slot
                    // and the "load selected" button reads them all.
                    boolean[] selectedChecks = new boolean[files.size()];

                    // Nút 1: Nạp tất cả
                    OptionItem loadAllBtn = UiOptionItem.from(
                            "📥 Nạp TOÀN BỘ (" + files.size() + " tệp phát hiện)",
                            "Nạp ngay toàn bộ tệp IPTV (.m3u/.txt) tìm thấy",
                            optionItem -> {
                                selectionPresenter.closeDialog();
                                int count = 0;
                                // Imports every found file regardless of checkbox state, each
                                // stored as a local source named by its file name without
                                // extension.
                                for (File f : files) {
                                    String name = extractFileName(f.getName());
                                    mSourceManager.addSource(name, f.getAbsolutePath(), true);
                                    count++;
                                }
                                MessageHelpers.showMessage(getContext(), "Đã nạp thành công " + count + " nguồn IPTV!");
                                show();
                            }
                    );
                    selectionPresenter.appendSingleButton(loadAllBtn);

                    // Nút 2: Nạp tất cả đã chọn bằng check
                    OptionItem loadSelectedBtn = UiOptionItem.from(
                            "⚡ Nạp các tệp đã tích chọn",
                            "Chỉ nạp các tệp bạn đã đánh dấu bên dưới",
                            optionItem -> {
                                int numSelected = 0;
                                for (boolean b : selectedChecks) if (b) numSelected++;

                                // With nothing checked, the dialog stays open and only a hint is
                                // shown; the selection list closes only when at least one file
                                // will be imported.
                                if (numSelected == 0) {
                                    MessageHelpers.showMessage(getContext(), "Chưa có tệp nào được chọn! Vui lòng tích chọn tệp bên dưới.");
                                    return;
                                }

                                selectionPresenter.closeDialog();
                                int importedCount = 0;
                                for (int i = 0; i < files.size(); i++) {
                                    if (selectedChecks[i]) {
                                        File f = files.get(i);
                                        String name = extractFileName(f.getName());
                                        mSourceManager.addSource(name, f.getAbsolutePath(), true);
                                        importedCount++;
                                    }
                                }
                                MessageHelpers.showMessage(getContext(), "Đã nạp thành công " + importedCount + " nguồn IPTV đã chọn!");
                                show();
                            }
                    );
                    selectionPresenter.appendSingleButton(loadSelectedBtn);

                    // Liệt kê từng tệp M3U phát hiện được với Checkbox giao diện
                    List<OptionItem> fileItems = new ArrayList<>();
                    for (int i = 0; i < files.size(); i++) {
                        File f = files.get(i);
                        // The label comes from the extension, ignoring case: ".txt" shows TXT,
                        // ".m3u8" shows M3U8, and anything else shows M3U.
                        String typeStr = f.getName().toLowerCase().endsWith(".txt") ? "📄 [TXT] " : 
                                         (f.getName().toLowerCase().endsWith(".m3u8") ? "📺 [M3U8] " : "📺 [M3U] ");
                        String folderName = f.getParentFile() != null ? f.getParentFile().getName() : "";
                        // The subtitle is the parent folder name and readable size, e.g. a
                        // 1536-byte file in folder "IPTV" shows "IPTV • 1.5 KB"; without a parent
                        // only the size appears.
                        String subtitle = (folderName.isEmpty() ? "" : folderName + " • ") + formatFileSize(f.length());
                        
                        int index = i;
                        fileItems.add(UiOptionItem.from(
                                typeStr + f.getName(),
                                subtitle,
                                optionItem -> {
                                    // Cập nhật trạng thái khi tích chọn
                                    selectedChecks[index] = optionItem.isSelected();
                                },
                                false // Mặc định không được tích
                        ));
                    }

                    selectionPresenter.appendCheckedCategory("Danh sách tệp phát hiện (" + files.size() + " tệp)", fileItems);
                    selectionPresenter.showDialog("Tệp IPTV phát hiện");
                },
                error -> {
                    presenter.closeDialog();
                    MessageHelpers.showMessage(getContext(), "Lỗi quét tệp: " + error.getMessage());
                    show();
                }
        );
    }

    /**
     * Show menu to remove a source
     */
    private void showRemoveSource() {
        // Rebuilt from the manager each time so indexes always match the current stored list.
        AppDialogPresenter settingsPresenter = AppDialogPresenter.instance(getContext());
        List<M3uSourceManager.M3uSourceItem> sources = mSourceManager.getSources();

        List<OptionItem> options = new ArrayList<>();

        if (sources.isEmpty()) {
            options.add(UiOptionItem.from(getContext().getString(R.string.iptv_no_sources_to_remove),
                    optionItem -> {}));
        } else {
            for (int i = 0; i < sources.size(); i++) {
                M3uSourceManager.M3uSourceItem source = sources.get(i);
                int index = i;

                options.add(UiOptionItem.from(
                        getContext().getString(R.string.iptv_remove_source_item, source.name),
                        optionItem -> {
                            // Removal is by index, which shifts later sources down; the list is
                            // therefore reopened from fresh data rather than reusing the old
                            // callbacks.
                            mSourceManager.removeSource(index);
                            MessageHelpers.showMessage(getContext(),
                                    getContext().getString(R.string.iptv_source_removed, source.name));
                            showRemoveSource(); // Refresh list
                        }
                ));
            }
        }

        settingsPresenter.appendStringsCategory(getContext().getString(R.string.iptv_remove_source), options);
        settingsPresenter.showDialog(getContext().getString(R.string.iptv_remove_source));
    }

    /**
     * Clear cache and reload channels
     */
    private void reloadChannels() {
        // Only clears the cached channel data and tells the user; no fetch is started here.
        M3uCache cache = new M3uCache(getContext());
        cache.clearCache();
        MessageHelpers.showMessage(getContext(), getContext().getString(R.string.iptv_reloading));
    }

    /**
     * Maps short codes typed in the URL field to predefined sources
     */
    private M3uSourceManager.M3uSourceItem getSecretSource(String url) {
        if (url == null) return null;
        String cleanUrl = url.trim()
                .replaceFirst("^https?://", "")
                .replaceFirst("^www\\.", "");

        // Loại bỏ dấu / ở cuối luôn cho chắc chắn
        while (cleanUrl.endsWith("/")) {
            cleanUrl = cleanUrl.substring(0, cleanUrl.length() - 1);
        }

        // Each matching code yields a new online source item; any other text returns null and the
        // caller treats it as a real URL.
        switch (cleanUrl) {
            case "enc":
            case "999":
                return new M3uSourceManager.M3uSourceItem("Playlist D ENC", "https://raw.githubusercontent.com/example-user/playlists/main/playlist.enc", false);

            case "151": return new M3uSourceManager.M3uSourceItem("Playlist A", "https://raw.githubusercontent.com/example-user/playlists/main/a.m3u", false);
            case "333": return new M3uSourceManager.M3uSourceItem("Playlist C", "https://raw.githubusercontent.com/example-user/playlists/main/c.m3u", false);
            case "1510": return new M3uSourceManager.M3uSourceItem("Playlist E", "https://iptv.playlist-e.example/", false);
            case "222": return new M3uSourceManager.M3uSourceItem("Playlist B", "https://raw.githubusercontent.com/example-user/playlists/main/b", false);
            case "111": return new M3uSourceManager.M3uSourceItem("Playlist F", "https://tv.playlist-f.example/list/", false);

            default: return null;
        }
    }

    /**
     * Extract a display name from URL (e.g., domain name)
     */
    private String extractNameFromUrl(String url) {
        try {
            // Removes the scheme and keeps everything before the first slash, so a URL of scheme,
            // host and path yields just the host; without a slash the whole remainder is returned.
            String cleaned = url.replaceFirst("^(https?://)", "");
            if (cleaned.contains("/")) {
                return cleaned.substring(0, cleaned.indexOf("/"));
            }
            return cleaned;
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Trích xuất tên tệp (không đuôi mở rộng)
     */
    private String extractFileName(String fullPath) {
        if (fullPath == null) return "";
        // Cuts after the last forward or back slash, so both path styles work; a bare file name is
        // kept whole.
        int slash = Math.max(fullPath.lastIndexOf('/'), fullPath.lastIndexOf('\\'));
        String name = slash >= 0 ? fullPath.substring(slash + 1) : fullPath;
        int dot = name.lastIndexOf('.');
        // Strips only the last extension, e.g. "news.m3u" gives "news" and "a.b.m3u" gives "a.b";
        // a name whose only dot is first, such as ".hidden", is kept unchanged.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Format byte size sang chuỗi dễ đọc
     */
    private String formatFileSize(long size) {
        // Zero and negative sizes return early because the logarithm below is undefined for them.
        if (size <= 0) return "0 B";
        final String[] units = new String[] {"B", "KB", "MB", "GB"};
        // The power of 1024 is found by logarithm, e.g. 1536 bytes gives log10(1536) / log10(1024)
        // ≈ 1.06, truncated to 1, so 1536 / 1024 = 1.5 is shown as "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.format(Locale.US, "%.1f %s", size / Math.pow(1024, digitGroups), units[Math.min(digitGroups, units.length - 1)]);
    }
}
