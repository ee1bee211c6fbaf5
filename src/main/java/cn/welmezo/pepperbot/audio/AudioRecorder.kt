/*
 * Records 16 kHz mono 16-bit PCM from the voice-recognition source on the IO dispatcher, wraps it
 * in a WAV header, and returns it together with a RecordingInfo summary. Each buffer read is
 * appended to the PCM output. Its RMS level in dBFS then drives a voice-activity tracker whose
 * silence threshold comes from the average level of the first 100 ms of audio. With VAD on,
 * recording ends after 30 s or after 1.5 s of quiet following speech. Otherwise the loop runs
 * until stopRecording clears isRecording or a read returns an error code. Both paths share
 * audioRecord and isRecording.
 */
package cn.welmezo.pepperbot.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import cn.welmezo.pepperbot.model.RecordingInfo
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 语音录制器
 *
 * 使用 VOICE_RECOGNITION 音源
 * 使用 RMS 计算 + dB 转换进行 VAD
 * 自适应静音阈值
 */
class AudioRecorder(private val context: Context) {
    /**
     * Both fields are volatile because recordAudio sets them on an IO thread while stopRecording
     * reads and clears them from the caller's thread.
     */
    @Volatile
    private var audioRecord: AudioRecord? = null
    @Volatile
    private var isRecording = false

    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    /**
     * The size is in bytes. The 4096 floor also covers negative error codes from getMinBufferSize.
     * At 16 kHz mono 16-bit, 4096 bytes are 2048 samples, or 128 ms per read.
     */
    private val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        .coerceAtLeast(4096)

    // VAD 阈值
    private val silenceThresholdDb = -50f      // 静音阈值 (dB)
    /**
     * Speech needs a level above this fixed -35 dB. Silence needs a level below the possibly
     * adaptive threshold. Levels between the two change neither state.
     */
    private val speechThresholdDb = -35f       // 语音阈值 (dB)
    private val minSpeechDuration = 0.3        // 最小语音时长 (秒)
    private val maxSilenceDuration = 1.5       // 最大静音时长 (秒)
    private val maxRecordingDuration = 30.0    // 最大录音时长 (秒)

    // 基线检测窗口
    private val baselineWindowDuration = 0.1   // 100ms 窗口用于基线检测
    /**
     * Example: a baseline of -58 dB gives -53 dB. A baseline of -70 dB gives -65 dB, which is
     * clamped up to -60 dB.
     */
    private val baselineSilenceOffset = 5f     // 基线之上的偏移量
    private val minAdaptiveSilenceThreshold = -60f
    private val maxAdaptiveSilenceThreshold = -35f

    fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 录制音频
     * @param useVAD 是否使用 VAD 自动检测语音结束
     * @return Pair<WAV 字节数组, 录音信息>
     */
    suspend fun recordAudio(useVAD: Boolean): Pair<ByteArray, RecordingInfo> {
        return withContext(Dispatchers.IO) {
            // The buffer holds half as many shorts as bufferSize bytes, because each sample takes
            // 2 bytes.
            val buffer = ShortArray(bufferSize / 2)

            // VAD 状态
            var maxDb = -160f
            var hasExceededSilenceThreshold = false
            var hasDetectedSpeech = false
            var isSilent = true
            var speechStartMs: Long? = null
            var adaptiveSilenceThreshold: Float? = null
            val baselineSamples = mutableListOf<Float>()
            var lastSilenceStartMs: Long? = null

            val pcmOut = ByteArrayOutputStream()

            // 创建 AudioRecord
            val ar = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )
            // A failed setup returns an empty byte array with startedSuccessfully = false instead
            // of throwing.
            if (ar.state != AudioRecord.STATE_INITIALIZED) {
                runCatching { ar.release() }
                return@withContext failedRecordingResult(useVAD)
            }

            // The recorder is published before starting, so stopRecording can reach it during the
            // loop.
            audioRecord = ar
            isRecording = true
            val startResult = runCatching { ar.startRecording() }
            if (startResult.isFailure || ar.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                runCatching { ar.release() }
                audioRecord = null
                isRecording = false
                return@withContext failedRecordingResult(useVAD)
            }

            val startTimeMs = System.currentTimeMillis()
            try {
                while (isRecording) {
                    val read = ar.read(buffer, 0, buffer.size)
                    // These error codes end the loop. Other non-positive results are skipped and
                    // the read is retried.
                    if (read == AudioRecord.ERROR_INVALID_OPERATION ||
                        read == AudioRecord.ERROR_BAD_VALUE) break
                    if (read <= 0) continue

                    // 写入 PCM 字节
                    val bytes = ByteArray(read * 2)
                    // WAV data is little-endian, so each short is written low byte first.
                    val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                    for (k in 0 until read) bb.putShort(buffer[k])
                    pcmOut.write(bytes)

                    // The current buffer is already stored, so a timeout break keeps the audio
                    // just read.
                    val elapsed = (System.currentTimeMillis() - startTimeMs) / 1000.0

                    // 超时检查
                    if (useVAD && elapsed >= maxRecordingDuration) break

                    // RMS 和 dB
                    val rms = computeRms(buffer, read)
                    val db = rmsToDB(rms)
                    // The peak includes the baseline buffers, so a loud start still counts.
                    if (db > maxDb) maxDb = db

                    // 基线检测 (前 100ms)
                    if (adaptiveSilenceThreshold == null) {
                        // Buffers that start within the first 100 ms of audio set the baseline, so the
                        // first buffer always does. The audio position counts, not the clock, since
                        // one read can outlast the window.
                        if ((pcmOut.size() - bytes.size) / 2.0 / sampleRate <= baselineWindowDuration) {
                            baselineSamples.add(db)
                        } else {
                            // The first buffer starts at position 0, so the list is never empty
                            // here. With 128 ms reads, the second buffer starts at 0.128 s and
                            // triggers this branch, so the baseline is the first buffer's level
                            // alone.
                            val baseline = baselineSamples.average().toFloat()
                            adaptiveSilenceThreshold =
                                (baseline + baselineSilenceOffset)
                                    .coerceIn(minAdaptiveSilenceThreshold, maxAdaptiveSilenceThreshold)
                        }
                    }

                    // Until the baseline is set, the fixed -50 dB threshold applies.
                    val activeSilenceThreshold = adaptiveSilenceThreshold ?: silenceThresholdDb

                    // VAD: 检测超过静音阈值
                    if (db > activeSilenceThreshold) {
                        hasExceededSilenceThreshold = true
                    }

                    // VAD: 语音检测
                    if (useVAD) {
                        if (db > speechThresholdDb) {
                            if (!hasDetectedSpeech) {
                                hasDetectedSpeech = true
                                speechStartMs = System.currentTimeMillis()
                            }
                            isSilent = false
                            lastSilenceStartMs = null
                        } else if (db < activeSilenceThreshold) {
                            // The silence timer starts only on the first quiet buffer after
                            // speech. Later quiet buffers keep the original start time. A
                            // speech-level buffer resets it to null.
                            if (hasDetectedSpeech && !isSilent) {
                                isSilent = true
                                lastSilenceStartMs = System.currentTimeMillis()
                            }
                            val silenceMs =
                                lastSilenceStartMs?.let { System.currentTimeMillis() - it } ?: 0L

                            // 1.5 s becomes 1500 ms. With 128 ms reads, that is roughly twelve
                            // consecutive quiet buffers.
                            if (hasDetectedSpeech && silenceMs >= (maxSilenceDuration * 1000).toLong()) {
                                break
                            }
                        }
                    }
                }
            } finally {
                // Cleanup runs even if read throws. runCatching covers the case where
                // stopRecording has already stopped and released this recorder.
                runCatching { ar.stop() }
                runCatching { ar.release() }
                audioRecord = null
                isRecording = false
            }

            // Duration is wall-clock time measured after cleanup, so it can differ slightly from
            // the length of the PCM data.
            val duration = (System.currentTimeMillis() - startTimeMs) / 1000.0
            val activeSilenceThreshold = adaptiveSilenceThreshold ?: silenceThresholdDb
            val info = RecordingInfo(
                duration = duration,
                maxAveragePower = maxDb,
                hasExceededSilenceThreshold = hasExceededSilenceThreshold,
                hasDetectedSpeech = hasDetectedSpeech,
                usedVAD = useVAD,
                silenceThreshold = activeSilenceThreshold,
                startedSuccessfully = true
            )

            val wavBytes = wrapInWav(pcmOut.toByteArray(), sampleRate, 1, 16)
            Pair(wavBytes, info)
        }
    }

    fun stopRecording() {
        // Clearing the flag ends the loop at its next check. The loop's finally block also stops
        // and releases the recorder, so both calls here are guarded.
        isRecording = false
        audioRecord?.let {
            runCatching { it.stop() }
            runCatching { it.release() }
        }
    }

    /**
     * 录音失败时的空结果
     */
    private fun failedRecordingResult(useVAD: Boolean): Pair<ByteArray, RecordingInfo> {
        // -160 matches the floor used by rmsToDB, and the threshold reported is the fixed default.
        val info = RecordingInfo(
            duration = 0.0,
            maxAveragePower = -160f,
            hasExceededSilenceThreshold = false,
            hasDetectedSpeech = false,
            usedVAD = useVAD,
            silenceThreshold = silenceThresholdDb,
            startedSuccessfully = false
        )
        return Pair(ByteArray(0), info)
    }

    /**
     * WAV 添加头
     */
    private fun wrapInWav(pcm: ByteArray, sampleRate: Int, channels: Int, bitsPerSample: Int): ByteArray {
        // For 16000 Hz, 1 channel and 16 bits, byteRate is 32000 and blockAlign is 2.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val dataSize = pcm.size
        // The RIFF size excludes its own 8-byte id and size fields from the 44-byte header. One
        // second of audio gives 32000 + 36 = 32036.
        val chunkSize = 36 + dataSize

        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // RIFF header
        header.put("RIFF".toByteArray())
        header.putInt(chunkSize)
        header.put("WAVE".toByteArray())
        // fmt sub-chunk
        header.put("fmt ".toByteArray())
        header.putInt(16)        // Subchunk1Size
        header.putShort(1)       // AudioFormat (PCM)
        header.putShort(channels.toShort())
        header.putInt(sampleRate)
        header.putInt(byteRate)
        header.putShort(blockAlign.toShort())
        header.putShort(bitsPerSample.toShort())
        // data sub-chunk
        header.put("data".toByteArray())
        header.putInt(dataSize)

        return header.array() + pcm
    }

    /**
     * RMS 计算
     */
    private fun computeRms(samples: ShortArray, count: Int): Float {
        // Zero samples yield 0, which rmsToDB maps to the -160 dB floor.
        if (count == 0) return 0f
        var sumSq = 0.0
        for (i in 0 until count) {
            sumSq += samples[i].toDouble() * samples[i].toDouble()
        }
        return sqrt(sumSq / count).toFloat()
    }

    /**
     * RMS → dB 转换
     * dB = 20 * log10(rms / 32768)
     */
    private fun rmsToDB(rms: Float): Float {
        // Levels are relative to full scale, 32768. An RMS of 32768 is 0 dB, and 327.68 is -40 dB.
        // Zero, and anything below -160, is clamped to -160.
        if (rms <= 0f) return -160f
        val db = 20f * log10(rms / 32768.0).toFloat()
        return db.coerceAtLeast(-160f)
    }
}
