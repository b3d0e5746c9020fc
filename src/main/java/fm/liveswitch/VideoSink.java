package fm.liveswitch;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A sink of video frames: it takes the frames of its input and sends its control frames back to it.
 */
public abstract class VideoSink
{
	private VideoFormat _inputFormat;
	private boolean _disabled;
	private IVideoOutput __input;
	private IAction1<VideoFrame> __onInputFrame = frame -> processFrame(frame);
	private CopyOnWriteArrayList<IAction0> __onDisabledChange = new CopyOnWriteArrayList<IAction0>();

	public VideoFormat getInputFormat()
	{
		return _inputFormat;
	}

	public boolean getDisabled()
	{
		return _disabled;
	}

	/**
	 * Sets whether the sink is disabled; a change raises the disabled-change event.
	 */
	public void setDisabled(boolean value)
	{
		if (_disabled != value)
		{
			_disabled = value;
			for (IAction0 action : __onDisabledChange)
			{
				action.invoke();
			}
		}
	}

	public void addOnDisabledChange(IAction0 value)
	{
		if (value != null)
		{
			__onDisabledChange.add(value);
		}
	}

	public void removeOnDisabledChange(IAction0 value)
	{
		__onDisabledChange.remove(value instanceof IActionDelegate0 ? Global.findIActionDelegate0WithId(__onDisabledChange, ((IActionDelegate0)value).getId()) : value);
	}

	public void addInput(IVideoOutput input)
	{
		__input = input;
		input.addOnRaiseFrame(__onInputFrame);
	}

	/**
	 * Sends a control frame back to the input.
	 */
	protected void raiseControlFrame(MediaControlFrame controlFrame)
	{
		IVideoOutput input = __input;
		if (input != null)
		{
			input.processControlFrames(new MediaControlFrame[] { controlFrame });
		}
	}

	public void processFrame(VideoFrame frame)
	{
		doProcessFrame(frame, frame.getLastBuffer());
	}

	/**
	 * Detaches the sink from its input and destroys it.
	 */
	public void destroy()
	{
		IVideoOutput input = __input;
		if (input != null)
		{
			input.removeOnRaiseFrame(__onInputFrame);
			__input = null;
		}
		doDestroy();
	}

	protected abstract void doProcessFrame(VideoFrame frame, VideoBuffer inputBuffer);

	protected abstract void doDestroy();

	protected VideoSink(VideoFormat inputFormat)
	{
		_inputFormat = inputFormat;
	}
}
