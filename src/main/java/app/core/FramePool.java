package app.core;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class FramePool 
{
	public int width, height;
	
	public int allocatedCount;
	
	public final List<CanvasHolder> available;
	public final List<CanvasHolder> all;
	
	public boolean closed = false;
	
	private synchronized void allocateFrame(int height, int width){
		CanvasHolder frame = new CanvasHolder(height, width);
		available.add(frame);
		all.add(frame);
		allocatedCount++;
	}
	
	public synchronized void close(){
		if (allocatedCount != available.size()){
			if (!closed)
				AppseeLogger.logDebug(1, CanvasHolder.unscramble(""));
		}
		
		available.clear();
		closed = true;
	}

	private synchronized void destroy(){
		close();
		
		for (int i = 0; i < all.size(); i++)
			all.get(i).release();
		
		all.clear();
		allocatedCount = 0;
	}
	
	private synchronized void initialize(int capacity, int height, int width){
		closed = false;
		allocatedCount = 0;
		this.height = height;
		this.width = width;
		
		for (int i = 0; i < capacity; i++)
			allocateFrame(this.height, this.width);
	}
	
	public static String decodeString(String str){
		char[] out = new char[str.length()];
		int i = str.length() - 1;
		while (i >= 0){
			out[i] = (char)(str.charAt(i) ^ 0x16);
			i--;
			if (i < 0) break;
			out[i] = (char)(str.charAt(i) ^ 0x3d);
			i--;
		}
		return new String(out);
	}
	
	public void grow() {
		allocateFrame(height, width);
	}
	
	public synchronized CanvasHolder acquire(){
		if (closed){
			AppseeLogger.logDebug(2, RecorderController.decodeString(""));
			
			return null;
		}
			
		if (available.isEmpty()){
			AppseeLogger.logDebug(2, CanvasHolder.unscramble(""));
			
			return null;
		}
		
		return available.remove(0);
	}
	
	public synchronized void recycle(CanvasHolder frame){
		if (frame == null || closed)
			return;
		
		Canvas canvas = frame.getCanvas();
		canvas.drawColor(Color.BLACK);
		
		frame.endUse();
		
		if (!available.contains(frame))
			available.add(frame);
	}
	
	public synchronized void resize(int newSize, int height, int width){
		if (width != this.width || height != this.height){
			AppseeLogger.logDebug(1, RecorderController.decodeString(""));
			
			destroy();
			initialize(newSize, height, width);
			return;
		}
		
		available.clear();
		closed = false;
		
		available.addAll(all);
		
		// resize the pool
		if (newSize != allocatedCount){
			if (newSize > allocatedCount){
				// grow
				int diff = newSize - allocatedCount;
				
				AppseeLogger.logFormatted(1, CanvasHolder.unscramble(""), diff);
				
				for (int i = 0; i < diff; i++)
					allocateFrame(this.height, this.width);
			}
			else {
				// shrink
				int diff = allocatedCount - newSize;
				
				AppseeLogger.logFormatted(1, RecorderController.decodeString(""), diff);
				
				int i = diff;
				while (i > 0){
					CanvasHolder holder = available.get(i - 1);
					available.remove(holder);
					all.remove(holder);
					
					holder.release();
					allocatedCount--;
					i--;
				}
			}
		}
	}
	
	public FramePool(int capacity, int height, int width){
		available = new ArrayList<>();
		all = new ArrayList<>();
		
		initialize(capacity, height, width);
	}
}
