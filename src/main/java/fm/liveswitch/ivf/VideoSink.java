package fm.liveswitch.ivf;

import fm.liveswitch.Global;
import fm.liveswitch.IAction0;
import fm.liveswitch.IActionDelegate0;
import fm.liveswitch.ILog;
import fm.liveswitch.IVideoOutput;
import fm.liveswitch.Log;
import fm.liveswitch.PliControlFrame;
import fm.liveswitch.VideoBuffer;
import fm.liveswitch.VideoFrame;
import fm.liveswitch.vp8.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a video sink that writes the inputted VP8 video frames to IVF chunks in a file.
 */
public class VideoSink extends fm.liveswitch.VideoSink
{
	private static ILog __log = Log.getLogger(VideoSink.class);

	private Object __locker = new Object();

	private List<IAction0> __onFileClose = new ArrayList<IAction0>();

	private List<IAction0> __onFileOpen = new ArrayList<IAction0>();

	private VideoRecorder __recorder;

	/**
	 * Adds an event listener to this sink.
	 * @param value The event listener.
	 */
	public void addOnFileClose(IAction0 value)
	{
		if (value != null)
		{
			if (_onFileClose == null)
			{
				_onFileClose = new IAction0()
				{
					public void invoke()
					{
						for (IAction0 action : new ArrayList<IAction0>(__onFileClose))
						{
							action.invoke();
						}
					}
				};
			}

			try
			{
				__onFileClose.add(value);
			}
			catch (Exception e)
			{
				Log.error("Could not attach event listener.", e);
			}
		}
	}

	/**
	 * Adds an event listener to this sink.
	 * @param value The event listener.
	 */
	public void addOnFileOpen(IAction0 value)
	{
		if (value != null)
		{
			if (_onFileOpen == null)
			{
				_onFileOpen = new IAction0()
				{
					public void invoke()
					{
						for (IAction0 action : new ArrayList<IAction0>(__onFileOpen))
						{
							action.invoke();
						}
					}
				};
			}

			try
			{
				__onFileOpen.add(value);
			}
			catch (Exception e)
			{
				Log.error("Could not attach event listener.", e);
			}
		}
	}

	private void closeRecorder()
	{
		__recorder.close();
		__recorder = null;
		IAction0 onFileClose = _onFileClose;
		if (onFileClose != null)
		{
			onFileClose.invoke();
		}
		setBaseTimestamp(-1);
		setLastTimestamp(-1);
	}

	/**
	 * Destroys the VideoSink.
	 */
	protected void doDestroy()
	{
		synchronized (__locker)
		{
			if (__recorder != null)
			{
				closeRecorder();
			}
		}
		super.removeOnDisabledChange(new IActionDelegate0()
		{
			public String getId()
			{
				return "fm.liveswitch.ivf.VideoSink.videoSinkOnDisabledChange";
			}

			public void invoke()
			{
				videoSinkOnDisabledChange();
			}
		});
	}

    /**
     * Processes VP8 frames, saving them to IVF chunks.
     * @param frame The VP8 frame object.
     * @param inputBuffer The VP8 frame to process.
     */
	protected void doProcessFrame(VideoFrame frame, VideoBuffer inputBuffer)
	{
		synchronized (__locker)
		{
			if (!getDisabled())
			{
				if (__recorder == null)
				{
					openRecorder(frame);
				}
				if (__recorder.getOpened())
				{
					if (__recorder.write(inputBuffer, frame.getTimestamp()))
					{
						setLastTimestamp(frame.getTimestamp());
					}
					else
					{
						super.raiseControlFrame(new PliControlFrame());
					}
				}
				else
				{
					__log.warn("Cannot record. Recorder is not ready.");
				}
			}
		}
	}

	/**
	 * Gets the base timestamp.
	 * @return The base timestamp.
	 */
	private long _baseTimestamp;

	public long getBaseTimestamp()
	{
		return _baseTimestamp;
	}

	/**
	 * Gets the label for this VideoSink.
	 * @return The label for this VideoSink.
	 */
	public String getLabel()
	{
		return "IVF Video Sink";
	}

	/**
	 * Gets the last file path.
	 * @return The last file path.
	 */
	private String _lastFilePath;

	public String getLastFilePath()
	{
		return _lastFilePath;
	}

	/**
	 * Gets the last timestamp.
	 * @return The last timestamp.
	 */
	private long _lastTimestamp;

	public long getLastTimestamp()
	{
		return _lastTimestamp;
	}

	/**
	 * Gets the open file path.
	 */
	public String getOpenFilePath()
	{
		VideoRecorder recorder = __recorder;
		if (recorder == null)
		{
			return null;
		}
		return recorder.getOpenPath();
	}

	/**
	 * Gets the output path.
	 */
	private String _path;

	public String getPath()
	{
		return _path;
	}

	private void openRecorder(VideoFrame frame)
	{
		__recorder = new VideoRecorder(getPath());
		__recorder.open();
		setLastFilePath(__recorder.getOpenPath());
		setBaseTimestamp(frame.getTimestamp());
		setLastTimestamp(frame.getTimestamp());
		IAction0 onFileOpen = _onFileOpen;
		if (onFileOpen != null)
		{
			onFileOpen.invoke();
		}
	}

	/**
	 * Removes an event listener from this sink.
	 * @param value The event listener.
	 */
	public void removeOnFileClose(IAction0 value)
	{
		if (value instanceof IActionDelegate0)
		{
			IAction0 match = Global.findIActionDelegate0WithId(__onFileClose, ((IActionDelegate0)value).getId());
			if (match != null)
			{
				value = match;
			}
		}
		try
		{
			__onFileClose.remove(value);
		}
		catch (Exception e)
		{
		}
		if (__onFileClose.size() == 0)
		{
			_onFileClose = null;
		}
	}

	/**
	 * Removes an event listener from this sink.
	 * @param value The event listener.
	 */
	public void removeOnFileOpen(IAction0 value)
	{
		if (value instanceof IActionDelegate0)
		{
			IAction0 match = Global.findIActionDelegate0WithId(__onFileOpen, ((IActionDelegate0)value).getId());
			if (match != null)
			{
				value = match;
			}
		}
		try
		{
			__onFileOpen.remove(value);
		}
		catch (Exception e)
		{
		}
		if (__onFileOpen.size() == 0)
		{
			_onFileOpen = null;
		}
	}

	private IAction0 _onFileClose = null;

	private IAction0 _onFileOpen = null;

	private void setBaseTimestamp(long value)
	{
		_baseTimestamp = value;
	}

	private void setLastFilePath(String value)
	{
		_lastFilePath = value;
	}

	private void setLastTimestamp(long value)
	{
		_lastTimestamp = value;
	}

	private void setPath(String value)
	{
		_path = value;
	}

	/**
	 * Initializes a new instance of this VideoSink class.
	 * @param path The path of where to write the output IVF files to.
	 */
	public VideoSink(String path)
	{
		super(new Format());
		setPath(path);
		super.addOnDisabledChange(new IActionDelegate0()
		{
			public String getId()
			{
				return "fm.liveswitch.ivf.VideoSink.videoSinkOnDisabledChange";
			}

			public void invoke()
			{
				videoSinkOnDisabledChange();
			}
		});
	}

	/**
	 * Initializes a new instance of this VideoSink class.
	 * @param path The path of where to write the output IVF files to.
	 * @param input The input video output stream.
	 */
	public VideoSink(String path, IVideoOutput input)
	{
		this(path);
		super.addInput(input);
	}

	private void videoSinkOnDisabledChange()
	{
		if (getDisabled())
		{
			synchronized (__locker)
			{
				if (__recorder != null)
				{
					closeRecorder();
				}
			}
		}
	}
}
