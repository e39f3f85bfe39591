/*
 * Holds a calendar date, and optionally an hour, as separate ints. It is built from ints or from a
 * digit string of four-digit year, two-digit month, two-digit day and an optional two-digit hour,
 * and it formats the date back to text.
 */
package app.msgdb;

public class DateValue {
	public int year = 0;
	public int month = 0;
	public int day = 0;
	public int hour = 0;

	public DateValue(int year, int month, int day){
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/**
	 * Strings of 8 or 9 characters fill only the date and shorter ones leave every field at 0.
	 * Characters past the tenth are ignored.
	 */
	public DateValue(String dateValue) {
		if ( dateValue.length() >= 10 ) {
			this.year = Integer.parseInt( dateValue.substring( 0 , 4 ) ) ;
			this.month = Integer.parseInt( dateValue.substring( 4 , 6 ) ) ;
			this.day = Integer.parseInt( dateValue.substring( 6 , 8 ) ) ;
			this.hour = Integer.parseInt( dateValue.substring( 8 , 10 ) ) ;
		}
		else if ( dateValue.length() >= 8 ) {
			this.year = Integer.parseInt( dateValue.substring( 0 , 4 ) ) ;
			this.month = Integer.parseInt( dateValue.substring( 4 , 6 ) ) ;
			this.day = Integer.parseInt( dateValue.substring( 6 , 8 ) ) ;
		}
	}

	public String toCompactString() {
		if ( this.year == 0 )
			return "" ;
		return String.format( "%4d" , this.year ) + String.format( "%02d" , this.month ) + String.format( "%02d" , this.day ) ;
	}

	public String toDisplayString() {
		if ( this.year == 0 )
			return "" ;
		return String.format( "%4d" , this.year ) + "-" + String.format( "%02d" , this.month ) + "-" + String.format( "%02d" , this.day ) ;
	}

	/**
	 * There is no length check: fewer than 8 characters throws, and hour keeps its old value.
	 */
	public void parseDate(String data) {
		this.year = Integer.parseInt( data.substring( 0 , 4 ) ) ;
		this.month = Integer.parseInt( data.substring( 4 , 6 ) ) ;
		this.day = Integer.parseInt( data.substring( 6 , 8 ) ) ;
	}
}
