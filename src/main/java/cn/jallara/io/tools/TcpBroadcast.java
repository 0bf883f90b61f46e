/*
 * Accepts TCP clients on one port and copies every byte each client sends to a fixed list of
 * "ip:port" destinations, giving each client its own relay thread. For each accepted socket, start
 * parses the destination strings into fresh Destination objects and hands them to a Broadcaster.
 * The Broadcaster's constructor connects to them on the accepting thread, and its run method then
 * reads the client stream and writes each chunk to every open destination stream. A destination
 * whose write fails is closed and put back on a queue, which a second thread retries every 30
 * seconds until the relay ends.
 */
package cn.jallara.io.tools;

import cn.jallara.io.IOUtil;
import cn.jallara.util.MapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcpBroadcast {

	private static final String TIME_OUT = "timeout";
	private static Pattern destPtn = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):(\\d+)");
	private ServerSocket server = null;
	private int port = 0;
	private String[] dests = null;
	/**
	 * Read timeout in milliseconds for each accepted client socket; 0, the default, means reads
	 * never time out.
	 */
	private int timeout = 0;
	
	public TcpBroadcast(int port, String[] dests) {
		this.port = port;
		this.dests = dests;
	}
	
	/**
	 * Blocks forever accepting clients. An exception outside the per-client try, such as failing
	 * to bind the port, ends the loop and closes the server socket.
	 */
	public void start(){
		try {
			server = new ServerSocket(port);
			while(true){
				Socket local = server.accept();
				try{
					System.out.println("connect from " + local.getRemoteSocketAddress());
					// When a read waits longer than this, in.read throws, and Broadcaster.run ends
					// that client's relay.
					local.setSoTimeout(timeout);
					List<Destination> list = new ArrayList<Destination>();
					// Parsed again for each client so every Broadcaster owns separate Destination
					// objects and their sockets; strings with no address and port are skipped.
					for(String dest : dests){
						Matcher m = destPtn.matcher(dest);
						if(m.find()){
							String ip = m.group(1);
							String port =m.group(2);
							list.add(new Destination(ip,Integer.valueOf(port)));
						}
					}
					
					// The constructor connects to every destination before the thread starts, so
					// slow connects delay the next accept.
					Broadcaster broad = new Broadcaster(local, list);
					Thread th = new Thread(broad,"Broadcaster:"+local.getRemoteSocketAddress());
					th.start();
				}catch(Exception e){
					if(local !=null && !local.isClosed()){
						try{
							local.close();
						}catch(IOException ex){}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(server!=null){
				try{
					server.close();
				}catch (IOException e) {
				}
			}
		}
	}
		
	/**
	 * Relays one client: it owns the client socket, the destination streams and a retry queue, all
	 * shared with its reconnect thread.
	 */
	class Broadcaster implements Runnable
	{
		private Socket local = null;
		private InputStream in = null;
		/**
		 * Open destination streams; the relay loop runs only while this list is non-empty.
		 */
		private List<OutputStream> outs =  Collections.synchronizedList(new ArrayList<OutputStream>());
		private boolean isRun = false;
		private List<Destination> dests = null;
		/**
		 * Links each stream back to its Destination so a failed write can requeue it.
		 */
		private Map<OutputStream,Destination> maps = Collections.synchronizedMap(new HashMap<OutputStream,Destination>());
		/**
		 * Destinations not yet connected; it starts holding all of them.
		 */
		private List<Destination> connQueue = Collections.synchronizedList(new ArrayList<Destination>());
		private Thread reconnector = null;
		public Broadcaster(Socket local,List<Destination> dests){
			this.local = local;
			this.dests = dests;
			connQueue.addAll(dests);
			try {
				in = local.getInputStream();
			} catch (IOException e2) {
				System.out.println("get inputstream failed");
			}
			connectTo(connQueue);
		}
		
		/**
		 * Iterates a copy of connQueue, not the argument, so the relay thread may requeue meanwhile.
		 * Connected entries leave the queue and failed ones stay for the next retry.
		 */
		public void connectTo(List<Destination> list){
			Iterator<Destination> itr = new ArrayList<Destination>(connQueue).iterator();
			while(itr.hasNext()){
				Destination dest = itr.next();
				try {
					Socket s = new Socket(dest.getIp(), dest.getPort());
					dest.setSocket(s);
					OutputStream out = s.getOutputStream();
					// Removed from the queue only after both the socket and its stream were
					// obtained, so a failure at either step leaves the entry queued.
					connQueue.remove(dest);
					maps.put(out, dest);
					outs.add(out);
					System.out.println("connect to " + dest + " succeed");
				} catch (Exception e) {
					System.out.println("connect to " + dest + " failed,exception:" + e.getMessage());
					// Discards any half-open socket, so a failed attempt leaves the destination's
					// socket null.
					close(dest);
				}
			}
		}
		
		/**
		 * Closes the socket if it is still open and always clears the reference, so repeated calls
		 * do no harm.
		 */
		public void close(Destination dest){
			Socket socket = dest.getSocket();
			if(socket !=null && !socket.isClosed()){
				System.out.println("close from " + dest);
				IOUtil.close(socket);
			}
			dest.setSocket(null);
		}
		
		@Override
		public void run() {
			try{
				isRun = true;
				startReconnect();
				int length = -1;
				byte[] buf = new byte[1024];
				// Ends when no destination stream remains, so if none connected in the constructor
				// the client is closed without reading. It also ends when the client reaches end
				// of stream.
				while(outs.size() > 0){
					// Each read returns between 1 and 1024 bytes, and exactly that count is
					// forwarded.
					if((length =in.read(buf))<0){
						break;
					}

					// A copy, so the reconnect thread may add a destination meanwhile.
					Iterator<OutputStream> itr = new ArrayList<OutputStream>(outs).iterator();
					while(itr.hasNext()){
						OutputStream out =itr.next();
						try {
							out.write(buf, 0, length);
						} catch (Exception e) {
							// Only the failing output is dropped; the other streams still get this
							// chunk, and the destination waits in connQueue for the reconnector.
							outs.remove(out);
							Destination dest = maps.remove(out);
							if(dest!=null){
								close(dest);
								connQueue.add(dest);
							}
							IOUtil.close(out);
						} 
					}
				}
			}catch(Exception ex){
				System.out.println("relay from " + local.getRemoteSocketAddress() + " stopped,exception:" + ex);
			}finally {
				// Cleared before stopReconnect so the reconnect thread leaves its loop after its
				// sleep is interrupted.
				isRun = false;
				stopReconnect();
				if(local != null && !local.isClosed()){
					System.out.println("close from " + local.getRemoteSocketAddress());
					try {
						local.close();
					} catch (IOException e) {
					}
				}
				// Covers every destination, connected or still queued, so each of their sockets is
				// closed.
				for(Destination dest : dests){
					close(dest);
				}

				for(OutputStream out : new ArrayList<OutputStream>(outs)){
					IOUtil.close(out);
				}
			}
		}
		
		/**
		 * Runs connectTo every 30 seconds while isRun holds. It checks isRun again after sleeping
		 * so a relay that ended meanwhile starts no new connections.
		 */
		public void startReconnect(){
			reconnector = new Thread(){
				public void run(){
					while(isRun){
						try {
							sleep(30*1000);
						} catch (InterruptedException e) {
						}
						if(isRun){
							connectTo(connQueue);
						}
					}
				}
			};
			
			reconnector.start();
		}
		
		public void stopReconnect(){
			if(reconnector !=null){
				reconnector.interrupt();
			}
		}
	}

	
	static class Destination{
		private String ip;
		private int port;
		private Socket socket = null;
		
		public Destination(){
			super();
		}
		
		public Destination(String ip,int port){
			this.ip = ip;
			this.port = port;
		}
		public String getIp() {
			return ip;
		}
		public void setIp(String ip) {
			this.ip = ip;
		}
		public int getPort() {
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
		public Socket getSocket() {
			return socket;
		}
		public void setSocket(Socket socket) {
			this.socket = socket;
		}
		
		public String toString(){
			return ip + ":" + port;
		}
	}

	
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public static void main(String[] args) {
		int local = Integer.parseInt(args[0]);
		String dests  =null;
		Map<String,String> map = new HashMap<String,String>();
		for(String arg : args){
			Matcher m = destPtn.matcher(arg);
			if(m.matches()){
				if(dests ==null){
					dests = arg;
				}else{
					dests +=(","+arg);
				}
			}else{
				int index = arg.indexOf("=");
				if(index > 0){
					String key = arg.substring(0,index);
					String value = arg.substring(index+1);
					map.put(key, value);
				}
			}
		}
		
		if(dests !=null){
			TcpBroadcast bridge =new TcpBroadcast(local,dests.split(","));
			// The timeout option is given in seconds and stored in milliseconds.
			bridge.setTimeout(MapUtil.getInteger(map,TIME_OUT,0)*1000);
			bridge.start();
		}else{
			// With no destinations, prints this message and returns without listening.
			System.out.println("无广播目的地，程序退出");
		}
	}
}
