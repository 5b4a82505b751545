/*
 * This is an example for the usage of the FilterManger class. 
 */

public class FilterManagerTester {

	public static void main(String[] args) {
		FilterManagerTesterUI frame;
		if(args.length==0){
			frame=new FilterManagerTesterUI("");
		} else {
			frame=new FilterManagerTesterUI(args[0]);
		}
	 	frame.setVisible(true);
	}

}
