/*
 * Picks the key codes to use for a Canvas's right and left soft keys, starting from -7 and -6.
 * Vendor branches probe getKeyName for labels that hold "SOFT" with a digit or side word, or scan
 * codes -125 to 125. Any Throwable in the try block leaves r as it stood at that moment.
 */
import javax.microedition.lcdui.Canvas;

public final class SoftKeyFinder
{	
	protected static int findRightSoftKey(Canvas c)
	{
		// Returned when no branch changes it or when an exception ends the try block.
		int r = -7;
		try
		{
			// the vendor is never set, so equals() throws and the default key is kept
			String phone = null;
      
			if(phone.equals("motorola"))
			{
				String k1 = "";
				// getKeyName throws IllegalArgumentException for a code the device lacks, so that
				// probe becomes "" and matches nothing.
				try{k1 = c.getKeyName(-22).toUpperCase();}catch(IllegalArgumentException ex){}
				String k2 = "";
				try{k2 = c.getKeyName(22).toUpperCase();}catch(IllegalArgumentException ex){}
				String k3 = "";
				try{k3 = c.getKeyName(21).toUpperCase();}catch(IllegalArgumentException ex){}
				
				// The checks run in this order, and the first match sets r.
				if(k1.indexOf("SOFT") >= 0 && k1.indexOf("2") >= 0)
					r = -22;
				else if(k3.indexOf("SOFT") >= 0 && k3.indexOf("2") >= 0)
					r = -22;
				else if(k2.indexOf("SOFT") >= 0 && k2.indexOf("2") >= 0)
					r = 22;						
				else if(k1.indexOf("SOFT") >= 0 && k1.indexOf("RIGHT") >= 0)
					r = -21;
				else if(k3.indexOf("SOFT") >= 0 && k3.indexOf("RIGHT") >= 0)
					r = 22;
				else if(k2.indexOf("SOFT") >= 0 && k2.indexOf("RIGHT") >= 0)
					r = -22;
			}
			else if(phone.equals("nokia"))
			{
				r = -7;
			}
			else if(phone.equals("samsung"))
			{
				r = -7;
			}
			else if(phone.equals("siemens"))
			{
				// Either "4" or "RIGHT" alongside "SOFT" in the name of key -4 selects -4.
				String s = c.getKeyName(-4).toUpperCase();
				if(s.indexOf("SOFT") >= 0)
				{
					if(s.indexOf("4") >= 0)
						r = -4;
					else if(s.indexOf("RIGHT") >= 0)
						r = -4;
				}
			}
			else if(phone.equals("SE"))
			{
				r = -7;
			}
			else if(phone.equals("NA"))
			{
				// Tries codes -125 to 125, stepping over 0, and takes the first name with "SOFT"
				// and "2", "4" or "RIGHT". A getKeyName failure here is not caught inside the
				// loop, so it ends the scan with r unchanged.
				key: for(int i = -125; i <= 125; ++i)
				{
          if(i == 0)
            ++i;
					String s = c.getKeyName(i).toUpperCase();
					if(s.indexOf("SOFT") >= 0)
					{
						if(s.indexOf("2") >= 0)
						{
							r = i;
							break key;
						}
						else if(s.indexOf("4") >= 0)
						{
							r = i;
							break key;
						}
						else if(s.indexOf("RIGHT") >= 0)
						{
							r = i;
							break key;
						}
					}
				}
			}
		}
		catch(Throwable t){}
		return r;
	}
	
	protected static int findLeftSoftKey(Canvas c)
	{
		// Returned when no branch changes it or when an exception ends the try block.
		int r = -6;
		try
		{
			// the vendor is never set, so equals() throws and the default key is kept
			String phone = null;
        
			if(phone.equals("motorola"))
			{
				String k1 = "";
				try{k1 = c.getKeyName(-21).toUpperCase();}catch(IllegalArgumentException ex){}
				String k2 = "";
				try{k2 = c.getKeyName(21).toUpperCase();}catch(IllegalArgumentException ex){}
				String k3 = "";
				try{k3 = c.getKeyName(-20).toUpperCase();}catch(IllegalArgumentException ex){}
				
				if(k1.indexOf("SOFT") >= 0 && k1.indexOf("1") >= 0)
					r = -21;
				else if(k2.indexOf("SOFT") >= 0 && k2.indexOf("1") >= 0)
					r = 21;
				else if(k3.indexOf("SOFT") >= 0 && k3.indexOf("1") >= 0)
					r = -20;
				else if(k1.indexOf("SOFT") >= 0 && k1.indexOf("LEFT") >= 0)
					r = -21;
				else if(k2.indexOf("SOFT") >= 0 && k2.indexOf("LEFT") >= 0)
					r = 21;
				else if(k3.indexOf("SOFT") >= 0 && k3.indexOf("LEFT") >= 0)
					r = -20;
			}
			else if(phone.equals("nokia"))
			{
				r = -6;
			}
			else if(phone.equals("samsung"))
			{
				r = -6;
			}
			else if(phone.equals("siemens"))
			{
				String s = c.getKeyName(-1).toUpperCase();
				if(s.indexOf("SOFT") >= 0)
				{
					if(s.indexOf("1") >= 0)
						r = -1;
					else if(s.indexOf("LEFT") >= 0)
						r = -1;
				}
			}
			else if(phone.equals("SE"))
			{
				r = -6;
			}
			else if(phone.equals("NA"))
			{
				// Same scan as for the right key, but matching "1" or "LEFT" with "SOFT".
				key: for(int i = -125; i <= 125; ++i)
				{
          if(i == 0)
            ++i;
					String s = c.getKeyName(i).toUpperCase();
					if(s.indexOf("SOFT") >= 0)
					{
						if(s.indexOf("1") >= 0)
						{
							r = i;
							break key;
						}
						else if(s.indexOf("LEFT") >= 0)
						{
							r = i;
							break key;
						}
					}
				}
			}
			if(r == 0)
				r = -6;
		}
		catch(Throwable t){}
		return r;
	}
}
