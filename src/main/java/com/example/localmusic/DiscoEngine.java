/*
 * Turns live audio into visual data: four smoothed band levels, a 96-point waveform and a 64-band
 * logarithmic spectrum, each scaled against a decaying running peak. The audio comes either from
 * an Android Visualizer attached to a playback session (start) or from the microphone via
 * AudioRecord on a daemon thread (startMic, which releases the Visualizer first). Both routes feed
 * the same push, pushWave and pushSpectrum methods. Those methods write arrays that callers read
 * through level, wave, spectrum and overall, with no locking. stop tears down both sources and
 * zeroes the band state, but not the peak trackers.
 */
package com.example.localmusic;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.Visualizer;
import android.util.Log;

import java.util.Arrays;

/** 音频引擎：FFT → 频带能量 → 指数平滑。 */
public class DiscoEngine {

    private static final String TAG = "Disco";
    public static final int BANDS = 4;
    public static final int WAVE_POINTS = 96;
    public static final int SPEC_BANDS = 64;

    private static final int CAPTURE = 1024;
    /**
     * Inclusive FFT bin ranges for the four bands on the Visualizer route; the upper bound is
     * clamped to n-1 when used.
     */
    private static final int[] BIN_LO = {1, 6, 24, 94};
    private static final int[] BIN_HI = {5, 23, 93, 300};

    private final float[] target = new float[BANDS];
    private final float[] smooth = new float[BANDS];
    /**
     * Starting peaks for push, so the first frames are scaled against a small non-zero peak.
     */
    private final float[] peak = {0.015f, 0.015f, 0.015f, 0.015f};
    private final float[] wave = new float[WAVE_POINTS];
    private final float[] spec = new float[SPEC_BANDS];
    private final float[] specPeak = new float[SPEC_BANDS];
    /**
     * One peak shared by all 96 waveform points.
     */
    private float wavePeak = 0.02f;

    private Visualizer visualizer;
    /**
     * Volatile because these are written by start and stop but read on the mic thread and in
     * listener callbacks.
     */
    private volatile int session;
    private volatile boolean micRunning;
    private volatile boolean running;

    // 最近一次收到音频数据的系统时钟（ms），0 表示尚未收到过任何数据。
    private volatile long lastDataAt;

    /** 设备麦克风路线：作为 Visualizer 的兜底。 */
    private AudioRecord record;
    private Thread micThread;

    public int session() { return session; }

    public boolean micActive() { return micRunning; }

    /** -1..1 的波形数据。 */
    public float[] wave() { return wave; }

    /** 0..1 的 FFT 条带数据。 */
    public float[] spectrum() { return spec; }

    /** 0..1 当前音量（全带宽平均）。 */
    public float overall() {
        // Averages smooth without advancing it, so it only changes when level is called.
        return (smooth[0] + smooth[1] + smooth[2] + smooth[3]) * 0.25f;
    }

    public boolean start(int audioSession) {
        // Releases any earlier Visualizer or mic thread; this also sets session to 0 before it is
        // reassigned.
        stop();
        session = audioSession;
        // A session id of 0 or below leaves running false and returns without attaching anything.
        running = audioSession > 0;
        lastDataAt = 0L;
        if (!running) return false;
        try {
            visualizer = new Visualizer(audioSession);
            // Capture size is 1024 unless the device maximum is smaller.
            int capture = Math.min(CAPTURE, Visualizer.getCaptureSizeRange()[1]);
            visualizer.setCaptureSize(capture);
            // Both waveform and FFT callbacks are requested, at half the maximum capture rate.
            visualizer.setDataCaptureListener(listener,
                    Visualizer.getMaxCaptureRate() / 2, true, true);
            visualizer.setEnabled(true);
            // Starts the starving clock at attach time; with lastDataAt left at 0, starving would
            // never report true.
            lastDataAt = System.currentTimeMillis();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "Visualizer 不可用", t);
            releaseVisualizer();
            return false;
        }
    }

    /**
     * Visualizer 已挂附但超过 2.5 秒没有任何波形/FFT 回调。
     * UI 可据此提示用户改用麦克风。
     */
    public boolean starving() {
        // Applies only to the Visualizer route; if attached at T with no callback since, it
        // returns true after T+2500 ms.
        if (!running || micRunning || visualizer == null) return false;
        long age = lastDataAt;
        return age > 0L && System.currentTimeMillis() - age > 2500L;
    }

    /** 麦克风权限没拿到时返回 false，UI 应自行申请权限。 */
    public boolean hasMicPermission(Context c) {
        return c.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 从设备麦克风实时采集 PCM 做 FFT，作为 {@link #start} 兜底。
     * 没有 {@link Manifest.permission#RECORD_AUDIO} 权限时什么也不做。
     */
    public void startMic(Context c) {
        // Does nothing if the mic route is already running or permission is denied.
        if (micRunning || !hasMicPermission(c)) return;
        // Drops the Visualizer so the two sources never write the same arrays.
        releaseVisualizer();
        int minBuf = AudioRecord.getMinBufferSize(
                44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Buffer is at least 4096 bytes (CAPTURE*4), or the platform minimum if that is larger.
        int frame = Math.max(minBuf, CAPTURE * 4);
        try {
            record = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    frame);
            // Construction can produce an uninitialized record without throwing, so the state is
            // checked explicitly.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                releaseRecord();
                return;
            }
            record.startRecording();
        } catch (Throwable t) {
            Log.w(TAG, "麦克风打不开", t);
            releaseRecord();
            return;
        }
        // Both flags are set before the thread starts so micLoop's while condition holds on entry.
        micRunning = true;
        running = true;
        micThread = new Thread(this::micLoop, "disco-mic");
        micThread.setDaemon(true);
        micThread.start();
    }

    /**
     * Order matters: clearing the flags ends micLoop's loop, stopping the record lets a blocked
     * read return, and the join then waits up to 750 ms before the record is released.
     */
    public void stop() {
        running = false;
        micRunning = false;
        releaseVisualizer();
        Thread t = micThread;
        AudioRecord r = record;
        if (r != null) {
            // Ignored when the record was never started.
            try { r.stop(); } catch (IllegalStateException ignored) { }
        }
        boolean interrupted = false;
        // Skipped when stop runs on the mic thread itself, since a thread cannot join itself.
        if (t != null && t != Thread.currentThread()) {
            // 最多等 750ms 让采集线程自行退出
            try { t.join(750); } catch (InterruptedException e) { interrupted = true; }
        }
        micThread = null;
        releaseRecord();
        if (t != null && t.isAlive()) {
            // 线程仍未退出：中断它并记录警告
            t.interrupt();
            Log.w(TAG, "麦克风线程未及时退出");
        }
        // peak, specPeak and wavePeak are kept, so scaling carries over to the next start.
        Arrays.fill(target, 0f);
        Arrays.fill(smooth, 0f);
        session = 0;
        lastDataAt = 0L;
        // Restores the interrupt flag swallowed by join.
        if (interrupted) Thread.currentThread().interrupt();
    }

    /** 当前平滑后的某段能量 0..1。 */
    public float level(int band) {
        // Each call moves smooth 34% of the way toward target; with target 1 from 0, calls return
        // 0.34, then 0.5644. Out-of-range bands return 0.
        if (band < 0 || band >= BANDS) return 0f;
        smooth[band] += (target[band] - smooth[band]) * 0.34f;
        if (smooth[band] < 0f) smooth[band] = 0f;
        return smooth[band] > 1f ? 1f : smooth[band];
    }

    private void releaseVisualizer() {
        if (visualizer != null) {
            // Failures while disabling or releasing are swallowed; the field is nulled either way.
            try { visualizer.setEnabled(false); visualizer.release(); } catch (Throwable ignored) { }
            visualizer = null;
        }
    }

    /* 麦克风兜底：
     * - N=1024 @ 44.1kHz → 每 bin ≈ 43Hz
     * - 音量门限防噪声：底噪以下不驱动 */
    private static final int MIC_BINS = CAPTURE / 2;
    /**
     * Minimum divisor in push; it also applies to the Visualizer route.
     */
    private static final float MIC_PEAK_FLOOR = 0.05f;
    private static final float MIC_GATE = 0.004f; // 归一 RMS；门限以下不驱动，避免底噪放大
    private static final int[] MIC_LO = {1, 4, 14, 40};    // ≈43 / 172 / 602 / 1720 Hz
    private static final int[] MIC_HI = {4, 13, 39, 150};  // ≈172 / 560 / 1680 / 6460 Hz

    /**
     * Reads up to 1024 16-bit samples per pass. It runs until stop clears the flags, the record is
     * null, a read returns a negative code or a read throws.
     */
    private void micLoop() {
        short[] p = new short[CAPTURE];
        float[] re = new float[CAPTURE];
        float[] im = new float[CAPTURE];
        // Hann window，预先算好一次，避免每帧重算 cos。
        float[] win = new float[CAPTURE];
        for (int i = 0; i < CAPTURE; i++) {
            // Hann window: 0 at both ends and 1 at the centre.
            win[i] = (float) (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / (CAPTURE - 1)));
        }
        while (running && micRunning) {
            AudioRecord r = record;
            if (r == null) break;
            int n;
            try {
                n = r.read(p, 0, CAPTURE);
            } catch (Throwable t) {
                break;
            }
            if (n < 0) break;
            // A zero-length read is retried instead of pushing an empty frame.
            if (n == 0) continue;
            lastDataAt = System.currentTimeMillis();
            /* 去直流：归一前先扣均值。 */
            float mean = 0f;
            for (int i = 0; i < n; i++) mean += p[i];
            // n is at least 1 here, so the division is safe.
            mean /= n;
            double acc = 0.0;
            for (int i = 0; i < n; i++) {
                // Removes the mean and scales to about -1..1; for example, 16384 with mean 0
                // becomes 0.5.
                float s = (p[i] - mean) * (1f / 32768f);
                acc += s * s;
                re[i] = s * win[i];
                im[i] = 0f;
            }
            // A frame whose samples are all ±164 after the mean is removed gives an rms of about
            // 0.005 and passes the gate.
            float rms = (float) Math.sqrt(acc / Math.max(1, n));
            if (rms < MIC_GATE) {
                /* 静音：频带能量、波形与频谱都推 0。 */
                for (int b = 0; b < BANDS; b++) push(b, 0f);
                for (int i = 0; i < WAVE_POINTS; i++) pushWave(i, 0f);
                pushSpectrum(new float[MIC_BINS], 1f);
                continue;
            }
            /* 同一批 PCM 既给时域波形、也做 FFT。 */
            int step = Math.max(1, n / WAVE_POINTS);
            for (int i = 0; i < WAVE_POINTS; i++) {
                int s0 = i * step;
                int s1 = Math.min(n, s0 + step);
                float sum = 0f;
                for (int j = s0; j < s1; j++) sum += (p[j] - mean) * (1f / 32768f);
                pushWave(i, s1 > s0 ? sum / (s1 - s0) : 0f);
            }
            Fft.transform(re, im);
            /* 实数输入的 FFT 频谱关于 N/2 对称；只取前半。 */
            float[] mag = new float[MIC_BINS];
            for (int i = 1; i < mag.length; i++) {
                mag[i] = (float) Math.hypot(re[i], im[i]);
            }
            for (int b = 0; b < BANDS; b++) {
                // Upper bound is clamped to 511.
                int lo = MIC_LO[b], hi = Math.min(MIC_HI[b], mag.length - 1);
                float sum = 0f; int c = 0;
                for (int i = lo; i <= hi; i++) { sum += mag[i]; c++; }
                push(b, c == 0 ? 0f : sum / c / 256f);
            }
            // A norm of 256/96 makes pushSpectrum divide by 256, the scale the bands use above.
            pushSpectrum(mag, 256f / 96f);
        }
        // A failed read ends the loop by itself: the record is closed and the route marked
        // stopped, so micActive tells the truth and startMic can open it again.
        if (micRunning) { releaseRecord(); micRunning = false; }
    }

    private void releaseRecord() {
        if (record != null) {
            try {
                // stop is called only while recording; release runs in either case.
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    record.stop();
                }
                record.release();
            } catch (Throwable ignored) { }
            record = null;
        }
    }

    private void push(int band, float e) {
        if (e < 0f) e = 0f;
        // 衰减式峰跟踪：按近期峰值归一
        peak[band] = Math.max(e, peak[band] * 0.996f);
        float r = e / Math.max(peak[band], MIC_PEAK_FLOOR);
        if (r > 1f) r = 1f;
        target[band] = r;
    }

    /** 对数分频：64 带覆盖 bin 2–404，低频细、高频粗。 */
    private static final int[] SPEC_LO = new int[SPEC_BANDS];
    private static final int[] SPEC_HI = new int[SPEC_BANDS];
    static {
        // ratio = 202^(1/64), about 1.0865. Band 0 gets start 2 and end 1, so its HI is raised to
        // 2. Band 1 also covers only bin 2, and band 63 covers 372–403.
        double base = 2.0;
        double ratio = Math.pow(404.0 / base, 1.0 / 64.0);
        for (int i = 0; i < SPEC_BANDS; i++) {
            int start = (int) Math.round(Math.pow(ratio, i) * base);
            int end = (int) Math.round(Math.pow(ratio, i + 1) * base) - 1;
            SPEC_LO[i] = Math.max(1, start);
            SPEC_HI[i] = Math.max(SPEC_LO[i], end);
        }
    }

    /** 把一帧 FFT magnitudes 折成 SPEC_BANDS，带峰跟踪做自动增益。 */
    private void pushSpectrum(float[] mag, float norm) {
        // Bins above total-1 are dropped, and a band whose lo exceeds that gets 0. A 1024-byte
        // Visualizer FFT gives 512 bins, enough for every band.
        int total = mag.length;
        for (int i = 0; i < SPEC_BANDS; i++) {
            int lo = SPEC_LO[i], hi = Math.min(SPEC_HI[i], total - 1);
            float sum = 0f; int c = 0;
            for (int j = lo; j <= hi; j++) { sum += mag[j]; c++; }
            // The band mean is divided by norm*96 before peak scaling.
            float e = c == 0 ? 0f : (sum / c) / (norm * 96f);
            // 衰减式峰跟踪
            specPeak[i] = Math.max(e, specPeak[i] * 0.995f);
            float r = e / Math.max(specPeak[i], 0.02f);
            spec[i] = r > 1f ? 1f : r;
        }
    }

    /** 归一后的波形点：以峰跟踪保证不同音量下视觉范围稳定。 */
    private void pushWave(int idx, float s /* -1..1 raw */) {
        // Out-of-range indexes are ignored.
        if (idx < 0 || idx >= WAVE_POINTS) return;
        float a = Math.abs(s);
        // 衰减式峰跟踪
        wavePeak = Math.max(a, wavePeak * 0.996f);
        float out = s / Math.max(wavePeak, 0.02f);
        if (out > 1f) out = 1f; else if (out < -1f) out = -1f;
        wave[idx] = out;
    }

    private final Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer v, byte[] w, int rate) {
            // Frames arriving after stop, or empty frames, are ignored.
            if (!running || w == null || w.length == 0) return;
            lastDataAt = System.currentTimeMillis();
            /* 波形 byte[n] 为无符号 PCM，128 为零点。把 n 段均值作为一个点，共 WAVE_POINTS 个点。
             * step=n/WAVE_POINTS，整数除法——尾巴剩余不足一段的样本不参与绘制。 */
            int n = w.length;
            int step = Math.max(1, n / WAVE_POINTS);
            for (int i = 0; i < WAVE_POINTS; i++) {
                int s0 = i * step;
                int s1 = Math.min(n, s0 + step);
                float sum = 0f;
                // Unsigned bytes map 0 to -1, 128 to 0 and 255 to about 0.992.
                for (int j = s0; j < s1; j++) sum += ((w[j] & 0xFF) - 128) / 128f;
                pushWave(i, s1 > s0 ? sum / (s1 - s0) : 0f);
            }
        }

        @Override
        public void onFftDataCapture(Visualizer v, byte[] f, int rate) {
            if (!running || f == null || f.length < 2) return;
            lastDataAt = System.currentTimeMillis();
            // The Visualizer interleaves the bins: f[0] and f[1] hold DC and Nyquist, then bin i
            // pairs f[2i] and f[2i+1] as real and imaginary parts; with 1024 bytes, bin 3 uses
            // f[6] and f[7].
            int n = f.length / 2;
            float[] mag = new float[n];
            for (int i = 1; i < n; i++) {
                mag[i] = (float) Math.hypot(f[2 * i], f[2 * i + 1]);
            }
            for (int b = 0; b < BANDS; b++) {
                int lo = BIN_LO[b], hi = Math.min(BIN_HI[b], n - 1);
                float sum = 0f; int c = 0;
                for (int i = lo; i <= hi; i++) { sum += mag[i]; c++; }
                // Band means are divided by 96 before push scales them by peak.
                push(b, c == 0 ? 0f : sum / c / 96f);
            }
            pushSpectrum(mag, 1f);
        }
    };
}
