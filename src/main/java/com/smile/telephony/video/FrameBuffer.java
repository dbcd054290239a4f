/*
 * Buffers video frames and hands them out in time order. Without a decoder, put inserts frames
 * straight into a timestamp-sorted buffer; with one, put queues them in dbuffer, a thread started
 * by setDecoder decodes them, and the results go into the same sorted buffer. get returns the
 * oldest frame, or, when a jitter delay is set, the newest frame at least that delay behind a
 * playout clock built from wall time. Pause mode and the decoder error flag decide what put
 * accepts.
 */
package com.smile.telephony.video;

import com.smile.telephony.codec.video.Codec;

import java.io.IOException;
import java.util.Vector;

import smile.util.ResourceStore;

public class FrameBuffer implements Runnable{

	/**
	 * Sorted oldest first and guarded by synchronizing on itself, since the decoder thread and get
	 * use it concurrently.
	 */
	private Vector<Frame> buffer;

	private boolean disposed;

	/**
	 * Age limit in timestamp ticks; frames older than this relative to a newly inserted frame are
	 * dropped.
	 */
	private int maxqueuetime;
	
	private int decodedBytes;
	
	private int decodedFrames;
	
	private int inputWidth;
	
	private int inputHeight;
	
	private String inputPixelFormat;
	
	private int frameWidth;
	
	private int frameHeight;
	
	private String pixelFormat;
	
	/**
	 * Last aspect ratio applied by setImageFormat; reset to 0 when the decoder is closed, so the
	 * next call applies the ratio again.
	 */
	private float inratio;

	private boolean pauseMode;
	
	private Codec  decoder;
	
	private Vector<Frame> dbuffer;
	private Thread decoderThread;
	//режим, когда декодируются только ключевые кадры, остальные игнорируются
	private boolean snapshotMode;
	/**
	 * While set, put rejects non-key frames until a key frame clears it, so decoding resumes only
	 * from a clean reference.
	 */
	private boolean decoderError;
	private boolean ignoreError;
	
	//по умолчанию не буферизуем
	private int jtime=0;
	/**
	 * Offset between wall-clock ticks and stream timestamps used by get; 0 means not yet anchored.
	 */
	private long rel;
	
	public FrameBuffer() 
	{
		dbuffer=new Vector<Frame>();
		buffer=new Vector<Frame>();
		disposed=false;
		maxqueuetime=1000*45;
	}
	
	public void setJitterBuffer(int jit){
		//время переводим в тики 90 кГц
		jtime=jit*90;
	}
	
	public int getJitterBuffer()
	{
		return jtime/90;
	}
	
	public void setPauseMode(boolean p)
	{
		// Frames are dropped during pause, so on resuming the decoder must wait for the next key
		// frame.
		if (pauseMode && !p)
			decoderError=true;
		//при паузе буфер не заполняем
		pauseMode=p;
		//при паузе буфер всегда пустой
		buffer.clear();
		dbuffer.clear();
	}
	
	public boolean isPauseMode()
	{
		return pauseMode;
	}
	
	public void setSnapshotMode(boolean v)
	{
		snapshotMode=v;
	}
	
	public void setIgnoreDecoderError(boolean v)
	{
		ignoreError=v;
	}
	
	/**
	 * Returns false only for a non-key frame while decoderError is set; frames dropped in pause or
	 * snapshot mode still return true.
	 */
	public boolean put(Frame frame) throws IOException {
		if (disposed)
			throw new IOException("Buffer disposed");
		if (pauseMode)
			return true;
		if (decoder!=null)
		{
			if (frame.isKey())
			{
				decoderError=false;//каждый ключевой фрейм
			}else if (decoderError)
				return false;
			else if (snapshotMode)
				//не нужны - нужны только ключевые
				return true;
			else
				;//регулярные к декодированию
			// Reached by key frames, and by other frames only when snapshot mode is off.
			dbuffer.add(frame);
		}else
		{
			//буфер, сортированный по времени
			putFrame(frame);
		}
		return true;
	}
	
	/**
	 * Insertion from the end with wrap-aware comparison: a negative difference counts as earlier
	 * only if its wrapped value is at least 0xffffff. Example: last 0xfffffff0, new 0x10 gives 31
	 * after wrapping, so the new frame goes after it.
	 */
	private void putFrame(Frame f)
	{
		 synchronized (buffer) {
			 int i=buffer.size();
			 //ищем место по времени, начиная с конца
			 for (;i>0;i--)
			 {
				 long tmp= f.timestamp-buffer.elementAt(i-1).timestamp;
				 if (tmp<0)//меньше - продолжаем поиск
				 {
					 //иначе это переполнение счетчика времени и новый кадр позже
					 if (tmp+0xffffffffL>=0xffffffL)
						 continue;
				 }
				 break;
			 }
			 buffer.insertElementAt(f, i);
			 //удалить старое добро
			 for (;--i>=0;)
			 {
				 long tmp= f.timestamp-buffer.elementAt(i).timestamp;
				 if (tmp<0)
				 {
					 tmp=tmp+0xffffffffl;
				 }
				 //кадры старше maxqueuetime относительно нового удаляются
				 if (tmp>maxqueuetime)
					 break;
			 }
			 // If no frame was old enough, i is -1 and nothing is removed.
			 while (i>=0)
				 buffer.removeElementAt(i--);
		 }
	}
	
	/**
	 * Returns null on an empty buffer; with no jitter delay it simply removes and returns the
	 * oldest frame.
	 */
	public Frame get() throws IOException {
		if (disposed)
			throw new IOException("Buffer disposed");
		 synchronized (buffer) {
			 if (buffer.isEmpty())
				 return null;
			 if (jtime>0)
			 {
				 int i;
				 long rtime=buffer.lastElement().timestamp;
				 long ctime=(System.currentTimeMillis()* 90l);
				 ctime=ctime&0xffffffffl;
				 long t;
				 // The first call maps the newest frame to now. Later calls compute the playout
				 // clock ctime-rel; if the newest frame is ahead of it, the clock is re-anchored
				 // to that frame.
				 if (rel==0)
				 {
					 rel=ctime-rtime;
					 if (rel<0)
						 rel+=0xffffffffl;
				 }else
				 {
					 t=ctime-rel;
					 if (t<0)
						 t+=0xffffffffl;
					 if (rtime<t)
						 rtime=t;
					 else
					 {
						 rel=ctime-rtime;
						 if (rel<0)
							 rel+=0xffffffffl;
					 }
				 }
				 //ищем кадр с подходящим временем
				 for (i=buffer.size()-1;i>=0;i--)
				 {
					 t=rtime-buffer.elementAt(i).timestamp;
					 if (t<0)
						 t=0xffffffffl+t;
					 if (t>=jtime )
						 break;
				 }
				 //остальные выкинуть
				 Frame f=null;
				 // When no frame is old enough, i is -1, so null is returned and nothing is
				 // removed.
				 if (i>=0)
					 f=buffer.elementAt(i);
				 for (;i>=0;)buffer.removeElementAt(i--);
				 //Выдаем кадр
				 return f;
			 }else
				 return buffer.remove(0);
		 }

	}
	
	/**
	 * Clears only the sorted buffer, not dbuffer, and forces get to re-anchor its clock.
	 */
	public void reset()
	{
		buffer.clear();
		rel=0;
	}
	
	/**
	 * Closes the decoder and waits for its thread; afterwards put and get throw.
	 */
	public void dispose()
	{
		setDecoder(null);
		disposed=true;
	}
	
	public int getSize()
	{
		return buffer.size();
	}
	
	public void setInputFormat(int width, int height, String format)
	{
		inputWidth=width;
		inputHeight=height;
		inputPixelFormat=format;
	}
	
	public String getInputPixelFormat()
	{
		return inputPixelFormat;
	}
	
	public int getInputWidth()
	{
		return inputWidth;
	}
	
	public int getInputHeight()
	{
		return inputHeight;
	}
	
	/**
	 * Synchronized with decodeFrame. Without a decoder the ratio equals width/height, so the size
	 * is kept; with one, the size is fitted to the decoder's ratio. Example: 640x480 with ratio
	 * 16/9 gives 640x360.
	 */
	public synchronized void setImageFormat(int width, int height, String format, boolean fix)
	{
		if (width==0 || height==0)
			return;
		frameWidth=width;
		frameHeight=height;
		pixelFormat=format;
		float r= getAspectRatio();
		if (r==0 ||(r==inratio && !fix))
			return;
		inratio=r;
		if (!Float.isNaN(r))
		{
			if (width< r*height)//высота уменьшится пропорционально
				frameHeight=(int)(((float)width)/r);
			else
				frameWidth=(int)(r*height);
		}
		if (decoder!=null)
		{
			decoder.setImageFmt(frameWidth, frameHeight, pixelFormat);
		}
	}
	
	public String getImagePixelFormat()
	{
		return pixelFormat;
	}
	
	public int getImageWidth()
	{
		if (decoder!=null)
			return decoder.getWidth();
		return frameWidth;
	}
	
	public int getImageHeight()
	{
		if (decoder!=null)
			return decoder.getHeight();
		return frameHeight;
	}
	
	public String getImageFormat()
	{
		if (decoder!=null)
			return decoder.getWidth()+"x"+decoder.getHeight();
		return frameWidth+"x"+frameHeight;
	}
	
	public  float getAspectRatio()
	{
		if (decoder!=null)
			return decoder.getAspectRatio();
		return ((float) frameWidth)/frameHeight;
	}
	
	public Codec getDecoder()
	{
		return decoder;
	}
	
	/**
	 * Null closes the current decoder and joins its thread, which exits once it sees decoder null;
	 * a non-null decoder resets counters, clears pending frames and starts a new thread.
	 */
	public void setDecoder(Codec decoder)
	{
		Codec old=this.decoder;
		this.decoder = null;
		if (decoderThread!=null)
			try {
				decoderThread.join();
			} catch (InterruptedException e) {}
		if (old!=null && old!=decoder)
		{
			old.close_codec();
			inratio=0;
		}
		this.decoder = decoder;
		if (decoder!=null)
		{
			decodedBytes=decodedFrames=0;
			dbuffer.clear();
			decoderThread=new Thread(this);
			decoderThread.start();
		}
	}
	
	public int getDecodedBytes()
	{
		return decodedBytes;
	}
	public int getDecodedFrames()
	{
		return decodedFrames;
	}
	
	public String getCodecName()
	{
		if (decoder!=null)
			return decoder.toString();
		return "null";
	}

	
	/**
	 * Takes the newest key frame and discards all queued frames before it; with no key frame
	 * queued it takes the oldest frame; with an empty queue it sleeps 10 ms.
	 */
	public void run()
	{
		Frame frame;
		long el=0;
		int fc=0;
		long times=0;
		ResourceStore.toLog(this + " run decoder thread");
		try {
			Thread.sleep(50);
		} catch (Exception e) {
		}

		while(!disposed && decoder!=null)
		{
			frame=null;
			try {
				int i=dbuffer.size()-1;
				for (;i>=0;i--)//найти последний ключевой
				{
					frame=dbuffer.elementAt(i);
					if (frame.isKey())
					{
						for (;--i!=-1;)//удалить кадры перед ним
							dbuffer.removeElementAt(i);
						break;
					}
				}
				if (frame!=null)
				{
					dbuffer.removeElementAt(0);//выбранный кадр теперь по нулевому индексу
				}else
					//Нужно подождать
					Thread.sleep(10);
				if (frame!=null)
				{
					el=System.currentTimeMillis();
					decodeFrame(frame);
					times+=(System.currentTimeMillis()-el);
					fc++;//статистика
				}
			} catch (Exception e) {
				ResourceStore.error("decodeFrame", e);
			}
		}
		ResourceStore.toLog(this + " decoder thread ended fcount=" + fc + " avtime=" + (fc==0 ? times :times /fc));
	}

	/**
	 * Returns false on a decoder error or corrupted frame; returns true when the frame was
	 * decoded, needs no output, or the decoder still needs more input.
	 */
	private synchronized boolean decodeFrame(Frame frame) 
	{
		Codec decoder=this.decoder;
		if (decoder==null)
			return false;
		byte[] data=frame.getData();
		decodedBytes+=data.length;
		byte[] img=data;
		try {
			img=decoder.process(data, data.length);

			if (decoder.isNoReference())
				return true;
			
			if (decoder.isError())
			{
				if (!ignoreError)
				decoderError=true;
				return false;
			}
			if (decoder.isCorruptedFrame())
			{
				if (!ignoreError)
					decoderError=true;
				return false;
			}
		} catch (Exception e) {
			if (!ignoreError)
				decoderError=true;
			return false;
		}
		if(img==null)
		{
			if (!ignoreError)
				decoderError=true;
			return true;
		}
		if(img.length==0)
		{
			//декодер еще не получил все что нужно
			return true;
		}
		decodedFrames++;
		Frame newframe=new Frame(img, frame.getTimestamp());
		newframe.width=decoder.getOutWidth();
		newframe.height=decoder.getOutHeight();
		newframe.pixformat=decoder.getPixelFormat();
		// 4 bytes per pixel for RGBA, 3 for RGB24, otherwise 1.5, so width 640 gives 960.
		if (newframe.pixformat=="RGBA")
			newframe.bytesPerRow=newframe.width*4;
		else if (newframe.pixformat=="RGB24")
			newframe.bytesPerRow=newframe.width*3;
		else
			newframe.bytesPerRow=(int)(newframe.width*1.5);
		//добавить в общий буфер
		putFrame(newframe);
		// Any successfully decoded frame clears the error flag, not only key frames.
		decoderError=false;
		return true;
	}
}
