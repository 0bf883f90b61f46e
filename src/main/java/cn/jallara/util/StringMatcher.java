/*
 * Evaluates a boolean expression of keywords joined by &, |, ! and parentheses against a text,
 * where a keyword is true when it occurs in the text. matches scans the expression once and
 * collects keyword characters in buf. At each operator or ')', the finished keyword is tested and
 * its result pushed on valueStack, then pending operators on optStack are reduced by
 * _setOptionValue. There is no precedence: "a|b&c" means "(a|b)&c", and '!' applies to the next
 * operand.
 */
package cn.jallara.util;

/** 用于实现包含匹配的匹配器，比如：
 * <br/>(警告|archive)&(系统|用户(管理))
 * <br/>\!abc&!cde|\|abc|abfd&(buf || newc)
 */
public class StringMatcher {
	//存储运算符和括号
	private Stack<Integer> optStack=new Stack<Integer>();
	//存储匹配的boolean值
	private Stack<Boolean> valueStack=new Stack<Boolean>();
	
	private StringBuilder buf=null;
	private boolean isByOrder;
	/**
	 * Search start for ordered matching; each keyword found moves it just past its match.
	 */
	private int lastIndex=0;
	
	/**创建一个新的匹配器
	 * @param isByOrder 指定是否按顺序进行匹配，如果为true匹配则检测关键字在被匹配的字符串中的位置是否满足从左到右顺序
	 * 的要求，必须完全满足该要求才可以。其中关键字结合()或|或&的方式可以乱，总之必须满足从左到右的顺序要求。如果为false
	 * 忽略匹配的顺序并执行模糊匹配操作。默认为false模糊匹配。
	 */
	public StringMatcher(boolean isByOrder) {
		this.isByOrder=isByOrder;
	}

	/**创建一个新的Matcher，默认匹配时进行模糊匹配。
	 */
	public StringMatcher(){
		this(false);
	}
	
	private boolean containsKeyword(String content,String keyword){
		if(isByOrder){
			// Keywords are tested in expression order. With content "ab", "a&b" is true, but "b&a"
			// is false: b is found at 1, lastIndex becomes 2, and a is not found from there. A
			// miss leaves lastIndex unchanged.
			int idx=content.indexOf(keyword,lastIndex);
			if(idx>=0){
				lastIndex=idx+keyword.length();
				return true;
			}else{
				return false;
			}
		}else{
			return content.indexOf(keyword.trim()) >=0 ;
		}
	}
	private String getBufferValue(){
		if(buf==null){
			return null;
		}
		String value=buf.toString().trim();
		// Clearing buf marks the keyword as consumed, so the next operator sees no pending
		// keyword.
		buf=null;
		if(value.length()>0){
			return value;
		}
		return null;
	}
	private void appendToBuffer(char c){
		if(buf==null){
			buf=new StringBuilder();
		}
		buf.append(c);
	}
	private void initFields(){
		optStack.clear();
		valueStack.clear();
		lastIndex=0;
		buf=null;
	}
	
	/**测试给定的字符串content是否符合给定的表达式expression的要求
	 * @param expression 表达式，由&、|、!以及成对的()组成。如：
	 * <br/>(警告|archive)&(系统|用户(管理))
	 * <br/>\!abc&!cde|\|abc|abfd&(buf | newc)
	 * @param content 待匹配的内容。
	 * @return 当且仅当此字符串与给定的表达式匹配时返回true。
	 */
	public synchronized boolean matches(String expression,String content) throws IllegalArgumentException{
		if(content==null || expression==null)
				throw new NullPointerException();
		expression=expression.trim();
		content=content.trim();
		if(expression.length()==0 ){
			// An empty expression always matches, and an empty content never does, even for "!x".
			return true;
		}
		if(content.length()==0){
			return false;
		}
		initFields();
		
		char c;
		char[] array=expression.toCharArray();
		int arrayLength=array.length;
		for(int i=0;i<arrayLength;i++){
			c=array[i];
			
			//是否是转义符号
			if(c=='\\'){
				//不是最后一个字符
				if(i<arrayLength-1){
					char t=array[i+1];
					//是关键字运算符
					if(t=='(' || t==')' || t=='&' || t=='|' || t=='!'){
						appendToBuffer(t);
						i++;
						continue;
					}
				}
				//属于普通字符串
				appendToBuffer(c);
				continue;
			}
			
			//属于运算符|和& 以及右括号
			if(c=='&' || c=='|' || c==')'){
				String keyword=getBufferValue();
				if(keyword!=null){
					valueStack.push(containsKeyword(content,keyword));
					// Folding the new operand into the operator before it at once gives
					// left-to-right evaluation; an open '(' halts the reduction until its ')'
					// arrives.
					setOptionValue();
				}
				
				optStack.push((int)c);
				
				//如果是右括号，则设置对应的操作数到表中
				if(c==')'){
					// Pops the ')', reduces back to the matching '(', then goes on with operators
					// outside it, such as a pending '!' in "!(a|b)".
					setOptionValue();
				}
			}else{
				//属于左括号和!操作符
				if(c=='('){
					String keyword=getBufferValue();
					if(keyword!=null){
						throw new IllegalArgumentException("括号'('的前面不能包含关键字["+keyword+"]");
					}
					optStack.push((int)c);
				}else if(c=='!'){
					optStack.push((int)c);
					String keyword=getBufferValue();
					if(keyword!=null){
						throw new IllegalArgumentException("操作符'!'的前面不允许包含关键字["+keyword+"]");
					}
				}else{
					//一般的普通字符串
					appendToBuffer(c);
				}
			}
		}
		
		//最后一个操作数
		String keyword=getBufferValue();
		if(keyword!=null){
			valueStack.push(containsKeyword(content,keyword));
		}
		
		// A false return means an unmatched '(' is still on the stack.
		while(hasMoreOption()){
			if(!setOptionValue()){
				throw new IllegalArgumentException("表达式错误，未完全结束");
			}
		}
		
		Boolean result;
		result=valueStack.poll();
		
		return result==null?false:result;
	}
	/**是否还有更多的操作符
	 * @return
	 */
	private boolean hasMoreOption(){
		return optStack.size()>0;
	}
	
	/**设置操作符的执行结果值：&,|,!三种操作符。
	 * @return
	 */
	private boolean setOptionValue(){
		return _setOptionValue(false);
	}
	
	private boolean _setOptionValue(boolean isClosed){
		Boolean v1,v2;
		
		Integer opt=optStack.peek();
		if(opt==null){
			// Several values with no operator left come from side-by-side groups such as "(a)(b)".
			if(valueStack.size()>1){
				throw new IllegalArgumentException("表达式包含多个独立子表达式，请合并");
			}
			return true;
		}
		switch(opt.intValue()){
		case '&':
			v1=valueStack.poll();
			v2=valueStack.poll();
			if(v1==null || v2==null)
				throw new IllegalArgumentException("操作符为'&'，缺少操作数");
			optStack.poll();
			valueStack.push(v1 && v2);
			return _setOptionValue(isClosed);
		case '|':
			v1=valueStack.poll();
			v2=valueStack.poll();
			if(v1==null || v2==null)
				throw new IllegalArgumentException("操作符为'|'，缺少操作数");
			optStack.poll();
			valueStack.push(v1 | v2);
			return _setOptionValue(isClosed);
		case '!':
			v1=valueStack.poll();
			if(v1==null)
				throw new IllegalArgumentException("操作符为'!'，缺少操作数");
			optStack.poll();
			valueStack.push(!v1);
			return _setOptionValue(isClosed);
		case ')':
			optStack.poll();
			//此时运算符栈应该为(
			return _setOptionValue(true);
		case '(':
			if(isClosed){
				optStack.poll();
				//括号内此时就应该有一个值
				if(valueStack.size()==0){
					throw new IllegalArgumentException("符号'(' 和 ')'中缺少表达式");
				}
				return _setOptionValue(false);
			}else{
				return false;
			}
		default:
			throw new IllegalArgumentException("未知的符号["+(char)Integer.parseInt(opt+"")+"]");
		}
	}
	
	private static class Stack<T>{
		private Object[] array=new Object[10];
		private int size=0;
		
		public synchronized void push(T obj){
			if(size==array.length){
				Object[] temp=new Object[size+10];
				System.arraycopy(array, 0, temp, 0, size);
				array=temp;
			}
			array[size]=obj;
			size++;
		}
		
		@SuppressWarnings("unchecked")
		public synchronized T poll(){
			// poll and peek return null when empty; _setOptionValue relies on this to detect a
			// missing operand or an empty operator stack.
			if(size==0){
				return null;
			}
			size--;
			T value=(T)array[size];
			array[size]=null;
			
			return value;
		}
		@SuppressWarnings("unchecked")
		public synchronized T peek(){
			if(size==0){
				return null;
			}
			return (T)array[size-1];
		}
		public int size(){
			return size;
		}
		public synchronized void clear(){
			size=0;
		}
	}
}
