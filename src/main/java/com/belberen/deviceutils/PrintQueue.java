package com.belberen.deviceutils;

import android.content.Context;
import android.util.Log;

import com.belberen.utils.ByteConvert;
import com.belberen.utils.Globals;
import com.belberen.utils.Utils;

import java.util.Vector;

/**
 * The Class PrintQueue.
 */
public class PrintQueue {
	
	/** The Constant printJobs. */
	private static final Vector<PrintJob> printJobs = new Vector<PrintJob>();
	
	/** The is printing. */
	private static volatile boolean isPrinting = false;
	
	/** Whether a print thread is draining the queue. */
	private static boolean printThreadRunning = false;
	
	/** The job the print thread is currently printing. */
	private static PrintJob currentJob;
	
	/** The loop count. */
	private static int loopCount;
	
	/** The timeout. */
	private static int timeout = 2000;
	
    /**
     * Wrapper function to add a simple text print job
     * to the print queue without providing an image.
     *
     * @param context the context
     * @param newJob the new job
     */
    public static void addPrintJob(Context context,String newJob) {
    	// A null graphic marks this as a text job for the print thread.
    	addPrintJob(context,newJob,null,0,0);
	}
    
    /**
     * Overloaded function for adding image print job.
     * 
     * @param context the context
     * @param newJob the graphic
     * @param width the width
     * @param height the height
     */
	public static void addPrintJob(Context context,byte[] newJob, int width, int height) {
    	addPrintJob(context,"",newJob,width,height);
	}
	
	/**
     * Adds the print job.
     *
     * @param context the context
     * @param newJob the new job
     * @param graphic the graphic
     * @param width the width
     * @param height the height
     */
    public synchronized static void addPrintJob(Context context,String newJob, byte[] graphic, int width, int height) {
    	if (Globals.DEBUG)
    		Log.d(PrintQueue.class.getName(),"Adding Print Job #" + printJobs.size());
    	
		// Only a queue with no running thread starts a thread; the running thread drains every job
		// added meanwhile and exits once the queue is empty.
		if (!printThreadRunning) {
			printJobs.addElement(new PrintJob(newJob,graphic,width,height));
			printThreadRunning = true;
			new PrintThread(context).start();
		}
		else {
			printJobs.addElement(new PrintJob(newJob,graphic,width,height));
		}
	}
	
    /**
     * Notify print job finished.
     */
    private synchronized static void notifyPrintJobFinished() {
		if (Globals.DEBUG) {
			System.err.println("Job Finished!");
			System.out.println(""+Utils.getDateTime());
		}
		
		// This guard matters after a purge, because a job that finishes after purgePrintQueue
		// finds the queue empty or headed by a newer job and removes nothing.
		if (!printJobs.isEmpty() && printJobs.elementAt(0) == currentJob) {
			currentJob = null;
			// The head is removed only after it has printed, because the print thread always reads
			// element 0 as the current job.
			printJobs.removeElementAt(0);
			isPrinting=false;
		}
	}
	
	/**
	 * Purge print queue.
	 */
	public synchronized static void purgePrintQueue() {
		if (Globals.DEBUG)
			System.err.println("Purging!");
		
		printJobs.removeAllElements();
		isPrinting=false;
	}
	
	/**
	 * Checks if is empty.
	 *
	 * @return true, if is empty
	 */
	public synchronized static boolean isEmpty() {
		return printJobs.isEmpty();
	}
	
	private synchronized static boolean hasNextJob() {
		if (printJobs.isEmpty()) {
			printThreadRunning = false;
			return false;
		}
		return true;
	}
	
	private synchronized static PrintJob startNextJob() {
		if (printJobs.isEmpty())
			return null;
		isPrinting = true;
		currentJob = printJobs.elementAt(0);
		return currentJob;
	}
	
	/**
	 * The Class PrintThread.
	 */
	private static class PrintThread extends Thread {
		/** The m context. */
		private Context mContext;
		
		/**
		 * Instantiates a new prints the thread.
		 *
		 * @param context the context
		 */
		public PrintThread(Context context) {
			mContext = context;
		}
		
		public void run() {
			loopCount = 0;
			
			while (hasNextJob()) {
				if (!isPrinting) {
					if (Globals.DEBUG) {
						System.err.println("Starting new print job...");
						System.out.println(""+Utils.getDateTime());
					}
					// The count is reset for each job so every job gets the full timeout.
					loopCount = 0;
					PrintJob job = startNextJob();
					if (job == null)
						continue;
					
					if (job.graphic == null) {
						if (Globals.DEBUG)
							System.out.println("length-"+job.data.length());
						PeripheralDevice printer = DeviceUtils.getPrinter();
						if (printer != null) {
							printer.print(job.data);
							notifyPrintJobFinished();
						}
						else {
							if (Globals.DEBUG)
								System.err.println("Print Data Error: No connected Printer");
							
							// The job stays at the head with isPrinting still true, so the timeout
							// branch retires it after about 2000 sleeps of 10 ms, roughly 20
							// seconds.
							Globals.logMessage(mContext, "Print Data Error: No connected Printer");
						}
					}
					else {
						if (Globals.DEBUG)
							System.out.println("length-"+job.graphic.length);
						PeripheralDevice printer = DeviceUtils.getPrinter();
						if (printer != null) {
							if (8 == printer.getDeviceIndex())
							{
								// For device index 8 the printer must answer before the graphic is
								// sent.
								printer.waitForPrinterResponse();
								Log.w("outputStream " + job.graphic.length, ByteConvert.buf2String("job.graphic", (job.graphic)));
							}
							
							printer.printGraphic(job.graphic,job.width,job.height);
							switch (printer.getDeviceIndex()) {
								// Woosim printer 
								case 3: 
								case 10:
									try {
										if (Globals.DEBUG)
											Log.d(PrintQueue.class.getName(),"Woosim sleep");
										// Integer division gives whole seconds per 1388 bytes, so
										// 5000 bytes sleeps 3000 ms and anything under 1388 bytes
										// does not wait at all.
										Thread.sleep(job.graphic.length/1388*1000);
										// If the sleep is interrupted this call is skipped, and
										// the job is retired by the timeout instead.
										notifyPrintJobFinished();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									break;
								default:
									notifyPrintJobFinished();
							}
							
						}
						else {
							if (Globals.DEBUG)
								System.err.println("Print Graphic Error: No connected Printer");
							
							Globals.logMessage(mContext, "Print Graphic Error: No connected Printer");
						}
					}
				}
				else {
					try {
						sleep(10);
						loopCount++;
						
						if (loopCount > timeout) {
							if (Globals.DEBUG)
								System.err.println("Printer Job Timeout, starting next job");
							
							Globals.logMessage(mContext, "Printer Job Timeout, starting next job");
							
							notifyPrintJobFinished();
						}
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		
	}

	/**
	 * The Class PrintJob.
	 */
	private static class PrintJob {
		
		/** The data. */
		public String data;
		
		/** The graphic. */
		public byte[] graphic = null;
		
		/** The width. */
		public int width;
		
		/** The height. */
		public int height;
		
		/**
		 * Instantiates a new prints the job.
		 *
		 * @param data the data
		 * @param graphic the graphic
		 * @param width the width
		 * @param height the height
		 */
		public PrintJob(String data, byte[] graphic, int width, int height) {
			this.data = data;
			this.graphic = graphic;
			this.width = width;
			this.height = height;
		}
	}

	
}
