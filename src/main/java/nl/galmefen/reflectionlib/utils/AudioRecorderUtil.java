package nl.galmefen.reflectionlib.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import nl.galmefen.reflectionlib.model.MediaVO;

/**
 * Records 16-bit mono PCM into a raw temp file. Every start after a stop appends to the same
 * recording; save writes it all out as one WAV file.
 */
public class AudioRecorderUtil {

	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;

	private Context mContext;
	private File mRawFile;
	private AudioRecord mAudioRecord;
	private Thread mRecordingThread;
	private volatile boolean mIsRecording = false;

	public AudioRecorderUtil(Context context) {
		mContext = context;
	}

	public void startRecording() {
		if (mIsRecording) {
			return;
		}
		try {
			if (mRawFile == null) {
				mRawFile = File.createTempFile("recording", ".raw", mContext.getCacheDir());
			}
		} catch (IOException e) {
			Log.e(AudioRecorderUtil.class.getSimpleName(), e.getMessage(), e);
			return;
		}

		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
		mAudioRecord.startRecording();
		mIsRecording = true;

		final AudioRecord audioRecord = mAudioRecord;
		final File rawFile = mRawFile;
		mRecordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[bufferSize];
				OutputStream out = null;
				try {
					// appends, so a resumed recording continues the paused one
					out = new FileOutputStream(rawFile, true);
					while (mIsRecording) {
						int read = audioRecord.read(buffer, 0, buffer.length);
						if (read > 0) {
							out.write(buffer, 0, read);
						}
					}
				} catch (IOException e) {
					Log.e(AudioRecorderUtil.class.getSimpleName(), e.getMessage(), e);
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							Log.e(AudioRecorderUtil.class.getSimpleName(), e.getMessage(), e);
						}
					}
				}
			}
		});
		mRecordingThread.start();
	}

	/**
	 * Pauses the recording; a later startRecording adds to it.
	 */
	public void stopRecording() {
		if (!mIsRecording) {
			return;
		}
		mIsRecording = false;
		mAudioRecord.stop();
		try {
			mRecordingThread.join();
		} catch (InterruptedException e) {
			Log.e(AudioRecorderUtil.class.getSimpleName(), e.getMessage(), e);
		}
		mAudioRecord.release();
		mAudioRecord = null;
		mRecordingThread = null;
	}

	/**
	 * The path of a new WAV file with the given name in the temporary audio folder.
	 */
	public String getFilename(String name) {
		return new File(FileUtils.getTempFilesFolder(mContext, MediaVO.MediaType.AUDIO), name + ".wav").getAbsolutePath();
	}

	/**
	 * Writes the recording to the file as WAV, removes the raw data and returns the length of the
	 * recording in ms (0 when nothing could be written).
	 */
	public long save(String file) {
		stopRecording();
		long dataLength = mRawFile != null ? mRawFile.length() : 0;
		InputStream in = null;
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(getWavHeader(dataLength));
			if (mRawFile != null) {
				in = new FileInputStream(mRawFile);
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
				}
			}
		} catch (IOException e) {
			Log.e(AudioRecorderUtil.class.getSimpleName(), e.getMessage(), e);
			return 0;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(AudioRecorderUtil.class.getSimpleName(), e.getMessage(), e);
			}
			if (mRawFile != null) {
				mRawFile.delete();
				mRawFile = null;
			}
		}
		return dataLength * 1000 / BYTES_PER_SECOND;
	}

	/**
	 * The 44-byte RIFF header of a PCM WAV file holding dataLength bytes of samples.
	 */
	private static byte[] getWavHeader(long dataLength) {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes());
		header.putInt((int) (36 + dataLength));
		header.put("WAVE".getBytes());
		header.put("fmt ".getBytes());
		header.putInt(16);
		header.putShort((short) 1); // PCM
		header.putShort((short) 1); // mono
		header.putInt(SAMPLE_RATE);
		header.putInt(BYTES_PER_SECOND);
		header.putShort((short) 2); // bytes per frame
		header.putShort((short) 16); // bits per sample
		header.put("data".getBytes());
		header.putInt((int) dataLength);
		return header.array();
	}

	/**
	 * Formats a length in ms as minutes and seconds, e.g. 65000 gives "01:05".
	 */
	public static String getTimeAsString(long ms) {
		long seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
}
