package cn.jallara.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** IP处理，IP转换，网络号计算等
 */
public class IPUtil {
	//accept ip of 1-3 digits
	private static Pattern ipPattern=Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
	/**将32位长度的IP字符串转换为long型表示
	 * @param ip IP字符串
	 * @return 正确时为IP的长整形表示，如果IP字符表示错误时返回-1
	 */
	public static long ip32ToLong(String ip){
		// find() accepts the first dotted quad anywhere in the string, so text around it is
		// ignored; each group is 1 to 3 digits, and one above 255 gives -1.
		Matcher m=ipPattern.matcher(ip);
		long value=0;
		if(m.find()){
			int t;
			for(int i=1;i<=m.groupCount();i++){
				t=Integer.valueOf(m.group(i));
				if(t>255){
					return -1;
				}
				value<<=8;
				value+=t;
			}
		}else{
			// -1 marks a string with no dotted quad; a matched result is never negative.
			value=-1;
		}
		return value;
	}
	/**将长整型表示的IP转换成常规IP表示
	 * @param value
	 * @return
	 */
	public static String longToIp32(long value){
		String ip=null;
		long v=0;
		for(int i=0;i<4;i++){
			v=(value%(long)Math.pow(2,(i+1)*8))>>i*8;
			if(ip==null){
				ip=String.valueOf(v);
			}else{
				ip=String.valueOf(v)+"."+ip;
			}
		}
		return ip;
	}
	/**判断两个IP是否在同一个子网内
	 * @param srcIp	  源IP
	 * @param maskIp  子网掩码
	 * @param destIp  目标IP
	 * @return 如果在同一个子网取值为true，否则为false。
	 */
	public static boolean isSameNetwork(String srcIp,String maskIp,String destIp) {
		int[] src=ipToIntArray(srcIp);
		if(src==null){
			throw new IllegalArgumentException("无效的源地址IP："+srcIp);
		}
		int[] mask=ipToIntArray(maskIp);
		if(mask==null){
			throw new IllegalArgumentException("无效的子网掩码："+maskIp);
		}
		int[] dest=ipToIntArray(destIp);
		if(dest==null){
			throw new IllegalArgumentException("无效的目的地址IP："+destIp);
		}
		return isSameNetwork(src, mask, dest);
	}
	/**判断两个IP是否在同一个子网内
	 * @param src	源IP
	 * @param mask  子网掩码
	 * @param dest  目标IP
	 * @return 如果在同一个子网取值为true，否则为false。
	 */
	public static boolean isSameNetwork(int[] src,int[] mask,int[] dest) {
		if(src==null||mask==null||dest==null
				||src.length!=4
				||mask.length!=4
				||dest.length!=4){
			throw new IllegalArgumentException("参数错误，不允许为空，并且整型数组长度必须为4！");
		}
		int a[]=ipIntArrayAnd(src, mask);
		
		int b[]=ipIntArrayAnd(dest, mask);
		
		for(int i=0;i<4;i++){
			if(a[i]!=b[i]){
				return false;
			}
		}
		
		return true;
	}
	/**根据提供的两个IP数组进行&操作
	 * @param a
	 * @param b
	 * @return 返回a&b的结果
	 */
	private static int[] ipIntArrayAnd(int[] a, int[] b) {
		int max=-1;
		int min=-1;
		if(a.length>b.length){
			max=a.length;
			min=b.length;
		}else{
			max=b.length;
			min=a.length;
		}
		// The result has the longer length; positions past the shorter array stay 0.
		int[] c=new int[max];
		for(int i=0;i<min;i++){
			c[i]=a[i] & b[i];
		}
		
		return c;
	}
	/**根据提供的两个IP数组进行|操作
	 * @param a
	 * @param b
	 * @return 返回a|b的结果
	 */
	private static int[] ipIntArrayOr(int[] a, int[] b) {
		int max=-1;
		int min=-1;
		if(a.length>b.length){
			max=a.length;
			min=b.length;
		}else{
			max=b.length;
			min=a.length;
		}
		int[] c=new int[max];
		for(int i=0;i<min;i++){
			c[i]=a[i] | b[i];
		}
		
		return c;
	}
	/**将提供的整型数组转换为标准IP表示
	 * @param a 长度必须为4
	 * @return 返回拼接的IP字符串，格式为：a[0].a[1].a[2].a[3]
	 */
	public static String intArrayToIp(int[] a){
		if(a!=null&&a.length==4){
			return a[0]+"."+a[1]+"."+a[2]+"."+a[3];
		}
		throw new IllegalArgumentException("需要长度为4的int数组");
	}
	/**将IP字符串转换为整型数组，数组长度为4
	 * @param ip
	 * @return 待转换的IP字符串无效时返回null
	 */
	public static int[] ipToIntArray(String ip) {
		Matcher m=ipPattern.matcher(ip);
		if(m.find()){
			int[] a=new int[4];
			a[0]=Integer.valueOf(m.group(1));
			a[1]=Integer.valueOf(m.group(2));
			a[2]=Integer.valueOf(m.group(3));
			a[3]=Integer.valueOf(m.group(4));
			return a;
		}
		return null;
	}
	/**判断给定的子网掩码是否有效
	 * @param mask
	 * @return 当且仅当掩码有效时返回true
	 */
	public static boolean isValidMask(String mask){
		int[] a=ipToIntArray(mask);
		if(a!=null){
			return isValidMask(a);
		}
		return false;
	}
	/**判断给定的子网掩码长度为4的整型数组是否有效
	 * @param a
	 * @return
	 */
	public static boolean isValidMask(int[] a){
		if(a==null||a.length!=4){
			return false;
		}
		int v;
		int t;
		int c;
		int flag=0;
		//从最低位开始逐位检查掩码
		for(int i=3;i>=0;i--){
			v=a[i];
			//移位处理，当出现掩码0在后面，1在前面时表明无效
			c=8;
			while(c-->0){
				//取出最低位数字
				t=v&1;
				//v右移1位
				v>>=1;
				if(t==1){
					//记录已经出现过数字1
					if(flag==0){
						flag=1;
					}
				}else{
					//数字1之后又出现0，掩码不连续
					if(flag!=0){
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	/**检测给定的IP和掩码是否构成一个有效的子网IP
	 * @param ip
	 * @param maskIp
	 * @return 当IP有效时，返回true，否则返回false
	 */
	public static boolean isValidSubNetworkIp(String ip,String maskIp) {
		int[] src=ipToIntArray(ip);
		if(src==null){
			throw new IllegalArgumentException("IP地址无效："+ip);
		}
		int[] mask=ipToIntArray(maskIp);
		
		if(mask==null||!isValidMask(mask)){
			throw new IllegalArgumentException("子网掩码无效："+maskIp);
		}
		
		return isValidSubNetworkIp(src, mask);
	}
	
	/**检测给定的IP和掩码是否构成一个有效的子网IP
	 * @param ip
	 * @param mask
	 * @return 当IP有效时，返回true，否则返回false
	 */
	public static boolean isValidSubNetworkIp(int[] ip,int[] mask){
		if(ip==null||mask==null
				||ip.length!=4
				||mask.length!=4){
			throw new IllegalArgumentException("参数错误，不允许为空，并且整型数组长度必须为4！");
		}
		
		long start=getMaxValue(mask);
		long cur=getMaxValue(ipIntArrayOr(ip, mask));
		long end=0xFFFFFFFFL;
		
		// Strict bounds: the network address (host bits all 0) and the broadcast address (host
		// bits all 1) are not valid host IPs.
		return start<cur && cur<end;
	}
	/**计算出长度为4的整型数组对应的最大32位整型表示值
	 * @param a
	 * @return 返回范围：0 ~ 2^32-1
	 */
	private static long getMaxValue(int[] a){
		long sum=0;
		for(int i=0;i<a.length;i++){
			sum=sum*256+a[i];
		}
		
		return sum;
	}
	/**根据给定的网络号长度获取对应的子网掩码
	 * @param length 网络号长度
	 * @return 返回长度为4，取值在[0,255]之间的数组
	 */
	public static int[] getSubNetworkMask(int length) {
		// Accepted lengths are 0 through 30; 31 and 32 are rejected.
		if(length<0||length>=31){
			throw new IllegalArgumentException("参数有误，子网掩码网络标识位长度必须在 (0,31)之间");
		}
		
		int[] a=new int[4];
		int i=0,count=0;
		// Shifts in one bit per step, most significant first, and stores every 8 bits as one
		// octet; length 20 gives 255.255.240.0.
		while(count<32){
			i<<=1;
			if(count<length){
				i+=1;
			}else{
				i+=0;
			}
			
			count++;
			if(count%8==0){
				a[count/8 -1]=i;
				i=0;
			}
		}
		return a;
	}
	public static void main(String[] args) {
		System.out.println(isValidSubNetworkIp("192.168.2.254", "255.255.255.0"));
	}
}
