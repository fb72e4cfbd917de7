/**
 * Integer arithmetic in 16.16 fixed point, where 65536 means 1.0: mul and div widen to long so
 * products and shifted dividends cannot overflow, sqrt refines a guess through div, and sin and
 * cos fold an angle into the first quadrant before evaluating short polynomials through mul.
 */
final class FixedMath
{
	// constants
	public static final int DEG_TO_RAD = div(205887, toFixed(180)); // pi / 180 in fixed point (degrees to radians)

	private final static int[] sinDelta = { 
		26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0, 0, 0
	};
	private final static int[] sinBase = { 
		0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261, 499687, 545113, 590539, 635965, 681391, 726817
	};

	// convert from Int to fixed point
	private static int toFixed(int n)
	{
		// 2^16
		return (n << 16);
	}

	// basic arithmetic operations
	public static int mul(int a, int b)
	{
		// The 64-bit product carries 32 fraction bits; shifting right by 16 returns to 16.16, e.g.
		// mul(131072, 98304) gives 196608 (2.0 × 1.5 = 3.0).
		return ((int)(((long)a * b) >> 16));
	}

	public static int div(int a, int b)
	{
		// Shifting the dividend left by 32 and the quotient right by 16 nets a 16-bit scale,
		// keeping the fraction bits; a zero divisor throws ArithmeticException.
		return ((int)((((long)a << 32) / b) >> 16));
	}

	// convert square-root from Fixed to Fixed 
	public static int sqrt(int x)
	{
		// Newton's method, starting at (x + 1.0) / 2 and averaging y with x / y eight times.
		int y = (x + 65536) >> 1;

		for (int i = 0; i < 8; i++)
			y = (y + div(x, y)) >> 1;

		return y;
	}

    // angle in fixed point radians; 205887 is pi, 102943 is pi/2, 308830 is 3*pi/2, 411774 is 2*pi
    public static int sin(int a)
    {
    	if (a == 0 || a == 205887)
        	return 0;

    	int sign = 1;

    	// Uses symmetry to fold the angle into [0, pi/2], negating the result for the lower
    	// half-circle.
    	if (a > 102943 && a <= 205887)
    		a = 205887 - a;
    	else if (a > 205887 && a <= 308830)
    	{
    		a -= 205887;
    		sign = -1;
    	}
    	else if (a > 308830)
    	{
    		a = 411774 - a;
    		sign = -1;
    	}

    	int aa = mul(a, a);

        // polynomial approximation
        return sign * mul(mul(mul(498, aa) - 10882, aa) + 65536, a);
    }
    
    public static int cos(int a)
    {
    	if (a == 102943)
        	return 0;

    	int sign = 1;

    	if (a > 102943 && a <= 205887)
        {
			a = 205887 - a;
    		sign = -1;
        }
    	else if (a > 102943 && a <= 308830)
		{
			a -= 205887;
			sign = -1;
		}
		else if (a > 308830)
			a = 411774 - a;
		

        int aa = mul(a, a);

        // polynomial approximation
        return (mul(mul(2328, aa) - 32551, aa) + 65536) * sign;
	}

	public static int asin(int a)
    {
    	int xx = sqrt(65536 - a);
    	int x = mul(mul(mul(-1228, a) + 4866, a) - 13901, a);

        x = mul(xx, (x + 102939));
        x = 102943 - x;

        return x;
	}

	public static int acos(int a)
    {
    	int xx = sqrt(65536 - a);
    	int x = mul(mul(mul(-1228, a) + 4866, a) - 13901, a);

        x = mul(xx, (x + 102939));

        return x;
	}
}
