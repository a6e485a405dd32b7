package com.dalvato.tools;

import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * This class generate the Uid of a contact.
 * 
 */
public class UidCalculator
{

  /**
   * this instance.
   */
  private static UidCalculator INSTANCE;

  /**
   * Fixed length of first part.
   */
  private static final int PART1_LENGTH = 10;

  /**
   * Fixed length of the forth part.
   */
  private static final int PART4_LENGTH = 16;

  /**
   * The length of the third attribute in the first part that must be taken to
   * create the UID.
   */
  private static final int PART1_ATTR3_MIN_SIZE = 10;

  /**
   * Number of char contribute with first rotation.
   */
  private static final int PART1_FIRST_ROTATION = 3;

  /**
   * Format string use to concatene the second and third parts.
   */
  private static final String PART23_FORMAT = "yyMMddHHmmss"; 
                                                              

  /**
   * Random used to generate the 4th part of the uid.
   */
  private Random mRandom = new Random();

  /**
   * Date format formatter.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat(PART23_FORMAT);
  
  /**
   * The formatted date used as the 2nd and 3rd parts of the uid.
   */
  private char[] mFormattedDate;
  
  /**
   * Get an instance of this class. Each instance is associated to a specific
   * instance of contact.
   * 
   * @param a_UpdateDate
   *          <code>true</code> if the date need to be updated
   * @return This instance
   */
  public static UidCalculator getInstance(boolean a_UpdateDate)
  {
    // With INSTANCE null, each call returns a new calculator whose constructor captures the
    // current time, so a_UpdateDate only has an effect when INSTANCE is set.
    UidCalculator retUidCalc = INSTANCE;
    if (INSTANCE != null)
    {
      if (a_UpdateDate)
      {
        // The refresh reuses the GMT formatter, so the stored date is always 12 digits in
        // yyMMddHHmmss order.
        INSTANCE.mFormattedDate = INSTANCE.dateFormat.format(new Date())
            .toCharArray();
      }
    }
    else
    {
      retUidCalc = new UidCalculator();
    }
    return retUidCalc;
  }
  

  /** The param that must be taken for the first part of the generated Uid. */
  private String mFisrtName;

  /** The param that must be taken for the first part of the generated Uid. */
  private String mLastName;

  /** The param that must be taken for the first part of the generated Uid. */
  private String mPhoneLuid;

  /** The param that must be taken for the 4th part of the generated Uid. */
  private String mImei;

  /** The param that must be taken for the 4th part of the generated Uid. */
  private String mMsisdn;

  /** The param that must be taken for the 4th part of the generated Uid. */
  private String mDeviceModel;

  /**
   * Constructor.
   * 
   */
  protected UidCalculator()
  {
    // The zone must be set before the first format call so parts 2 and 3 are GMT whatever the
    // device zone is.
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
    mFormattedDate = dateFormat.format(new Date()).toCharArray();

    /* get the computation parameter */
    IDevice device = DeviceFactory.getInstance();
    // Without a device, part 4 inputs stay null until setPart4Param is called, and nulls are
    // appended as the text "null" when parts are built.
    if (device != null)
    {
      TDeviceInfo info = DeviceFactory.getInstance().getSystemInfo();
      setPart4Param(info.TEL_DEVICE_ID, info.MSISDN, info.MODEL);
    }
  }

  /**
   * Set the param that must be taken for the first part of the generated Uid.
   * 
   * @param a_FirstName
   *          The first name
   * @param a_LastName
   *          The last name
   * @param a_PhoneLuid
   *          The phone LUID
   */
  public void setPart1Param(String a_FirstName, String a_LastName,
      String a_PhoneLuid)
  {
    mFisrtName = a_FirstName;
    mLastName = a_LastName;
    mPhoneLuid = a_PhoneLuid;
  }

  /**
   * Set the param that must be taken for the 4th part of the generated Uid.
   * 
   * @param a_Imei
   *          The IMEI
   * @param a_Msisdn
   *          The MSISDN
   * @param a_DeviceModel
   *          The device model
   */
  public void setPart4Param(String a_Imei, String a_Msisdn, String a_DeviceModel)
  {
    mImei = a_Imei;
    mMsisdn = a_Msisdn;
    mDeviceModel = a_DeviceModel;
  }

  /**
   * Generate the Uid.
   * 
   * @param a_FirstName
   *          The first name
   * @param a_LastName
   *          The last name
   * @param a_PhoneLuid
   *          The phone LUID
   * @return The Uid
   */
  public String generateUid(String a_FirstName, String a_LastName,
      String a_PhoneLuid)
  {
    // Layout: up to 10 chars from part 1, then 12 date chars, then up to 16 chars from part 4, so
    // at most 38 chars.
    StringBuilder buffer = new StringBuilder();

    // first part
    buffer.append(generatePart1(a_FirstName, a_LastName, fixStringMinSize(
        a_PhoneLuid, PART1_ATTR3_MIN_SIZE)));
    buffer.append(generatePart23());
    // Part 4 uses the stored device values, not the arguments. Its random rotations make two calls
    // with the same inputs and date differ.
    buffer.append(generatePart4(mImei, mMsisdn, mDeviceModel));
    return buffer.toString();
  }

  /**
   * Generate the Uid.
   * 
   * @return The uid
   */
  public String generateUid()
  {
    // Uses the values from setPart1Param. Null values are appended as the text "null".
    return generateUid(mFisrtName, mLastName, mPhoneLuid);
  }

  /**
   * If the <code>a_String</code> has a length less than
   * <code>a_minSize</code>, this methode complete it adding char '0' at the
   * beginning of the String.
   * 
   * @param a_String
   *          The string to modify
   * @param a_minSize
   *          The min size
   * @return The fixed string
   * 
   */
  public String fixStringMinSize(String a_String, int a_minSize)
  {
    String ret = a_String;
    // Null counts as empty. Longer strings are returned unchanged, never cut. Example: "123" with
    // min size 10 gives "0000000123".
    if ((ret == null) || (ret.length() < a_minSize))
    {
      final int toAdd = a_minSize - (ret == null ? 0 : ret.length());
      StringBuilder buffer = new StringBuilder();
      for (int i = 0; i < toAdd; i++)
      {
        buffer.append('0');
      }
      if (ret != null)
      {
        buffer.append(ret);
      }
      ret = buffer.toString();
    }
    return ret;
  }

  /**
   * Concatene the string elements without space
   * 
   * @param a_FirstElt
   *          First element
   * @param a_SecondElt
   *          Second element
   * @param a_ThirdElt
   *          3d element
   * @return The array of char representing the concatenation of
   *         <code>a_FirstElt + a_SecondElt + a_ThirdElt</code>
   */
  protected char[] concateneWithoutSpace(String a_FirstElt, String a_SecondElt,
      String a_ThirdElt)
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append(a_FirstElt);
    buffer.append(a_SecondElt);
    buffer.append(a_ThirdElt);
    // Only the space character is removed. Each null element has already been appended as "null".
    String all = buffer.toString().replaceAll(" ", ""); //$NON-NLS-1$//$NON-NLS-2$
    return all.toCharArray();
  }

  /**
   * Generate the first part of 10 chars from the three params.
   * 
   * @param a_FirstName
   *          The first name
   * @param a_LastName
   *          The last name
   * @param a_PhoneLuid
   *          The luid
   * @return A new array of at most <code>PART1_LENGTH</code> (10) char.
   */
  protected char[] generatePart1(String a_FirstName, String a_LastName,
      String a_PhoneLuid)
  {
    /* our reference */
    char[] reference = concateneWithoutSpace(a_FirstName, a_LastName,
        a_PhoneLuid);

    /* first rotation and concatenation */
    char[] step1 = rightRotation(reference, PART1_FIRST_ROTATION);
    // This writes into reference, overwriting it. The next call reads reference and writes into
    // step1, so the order of these steps fixes which array holds the result. The rotation by 3
    // throws IndexOutOfBoundsException if fewer than 3 chars remain after removing spaces.
    interleave2(step1, reference);

    /* third concatenation */
    interleave3(reference, step1);
    // Capped by the array length, so part 1 is shorter than 10 chars when the inputs are short.
    return getSubArray(step1, 0, PART1_LENGTH);
  }

  /**
   * Generate the 2nd and 3rd part of the uid.
   * 
   * @return The array of the combinaison of the 2 parts (needs 12 characters)
   */
  protected char[] generatePart23()
  {
    // Returns the stored array itself, not a copy, so callers must not modify it.
    return mFormattedDate;
  }

  /**
   * Generate the Uid 4th part.
   * 
   * @param a_Imei
   *          The IMEI
   * @param a_Msisdn
   *          The MSISDN
   * @param a_DeviceModel
   *          The device model
   * @return The 4rth part
   */
  protected char[] generatePart4(String a_Imei, String a_Msisdn, String a_DeviceModel)
  {
    /* our reference */
    char[] reference = concateneWithoutSpace(a_Imei, a_Msisdn, a_DeviceModel);

    /* first concatenation */
    char[] step1 = new char[reference.length];
    // The arrays alternate as targets: step1, reference, step1, then reference, so the last
    // rotation leaves the result in reference. nextInt throws IllegalArgumentException when all
    // three inputs are empty after removing spaces.
    step1 = interleave2(reference, step1);

    /* first rotation and concatenation */
    rightRotation(step1, reference, mRandom.nextInt(step1.length));

    /* second concatenation */
    interleave3(reference, step1);
   
    /* second rotation */
    rightRotation(step1, reference, mRandom.nextInt(step1.length));       
    // This must read reference, because that is the target of the last rotation.
    return getSubArray(reference, 0, PART4_LENGTH);
  }

  /**
   * Make a concatenation of the elements of <code>a_source</code>: the
   * elements at even indexes go to the first half of the result, the ones at
   * odd indexes go to the second half.
   * 
   * <br>
   * Example:
   * 
   * <pre>
   * a_source = 0i  1o  2e  3t  4h  5c  6a  7b
   * result   =  i  e  h  a  o  t  c  b
   * </pre>
   * 
   * @param a_source
   *          Initial values
   * 
   * @return A new array holding the result
   */
  protected char[] interleave2(char[] a_source)
  {
    char[] result = new char[a_source.length];
    return interleave2(a_source, result);
  }

  /**
   * Make a concatenation of the elements of <code>a_source</code>: the
   * elements at even indexes go to the first half of the result, the ones at
   * odd indexes go to the second half.
   * 
   * <br>
   * Example:
   * 
   * <pre>
   * a_source = 0i  1o  2e  3t  4h  5c  6a  7b
   * result   =  i  e  h  a  o  t  c  b
   * </pre>
   * 
   * @param a_source
   *          Initial values
   * @param a_Result
   *          The result
   * 
   * @return The result array
   */
  protected char[] interleave2(char[] a_source, char[] a_Result)
  {
    // Evens fill [0, semiLenght) and odds fill [semiLenght, n). Example n=7: semiLenght=4, so
    // index 5 goes to 4+2=6. a_Result must be at least as long as a_source and must be a different
    // array, or unread entries get overwritten.
    final int semiLenght = (a_source.length + 1) / 2;
    for (int i = 0; i < a_source.length; i++)
    {
      final int j = i / 2;
      if (i % 2 == 0)
      {
        a_Result[j] = a_source[i];
      }
      else
      {
        a_Result[semiLenght + j] = a_source[i];
      }
    }
    return a_Result;
  }

  /**
   * Make a concatenation of the elements of <code>a_source</code>: the
   * elements at an index <code>3i</code> go to the first third of the result,
   * the ones at an index <code>3i+1</code> to the second third and the ones at
   * an index <code>3i+2</code> to the last third.
   * 
   * <br>
   * Example:
   * 
   * <pre>
   * a_source = 0i  1o  2e  3t  4a  5c  6h  7b
   * result   =  i  t  h  o  a  b  e  c
   * </pre>
   * 
   * @param a_source
   *          Initial values
   * @return The result array
   */
  protected char[] interleave3(char[] a_source)
  {
    char[] result = new char[a_source.length];
    return interleave3(a_source, result);
  }

  /**
   * Make a concatenation of the elements of <code>a_source</code>: the
   * elements at an index <code>3i</code> go to the first third of the result,
   * the ones at an index <code>3i+1</code> to the second third and the ones at
   * an index <code>3i+2</code> to the last third.
   * 
   * <br>
   * Example:
   * 
   * <pre>
   * a_source = 0i  1o  2e  3t  4a  5c  6h  7b
   * result   =  i  t  h  o  a  b  e  c
   * </pre>
   * 
   * @param a_source
   *          Initial values
   * @param a_Result
   *          The array receiving the result
   * @return The result array
   */
  protected char[] interleave3(char[] a_source, char[] a_Result)
  {
    // part1Len counts indexes with i%3==0 and part2Len those with i%3==1. Example n=8: 3 and 3, so
    // the last third starts at 6 and holds indexes 2 and 5. a_Result must be a different array
    // from a_source.
    final int part1Len = (a_source.length + 2) / 3;
    final int part2Len = (a_source.length + 1) / 3;
    for (int i = 0; i < a_source.length; i++)
    {
      final int mod = i % 3;
      final int it = i / 3;
      if (mod == 0)
      {
        a_Result[it] = a_source[i];
      }
      else if (mod == 1)
      {
        a_Result[it + part1Len] = a_source[i];
      }
      else
      {
        a_Result[it + part1Len + part2Len] = a_source[i];
      }
    }
    return a_Result;
  }

  /**
   * Shift to the right the array of the given amount of char. The <code>
   * a_Step</code>
   * chars thrown beyond the last position move to the first position
   * 
   * <br>
   * <b> Example:</b>
   * 
   * <br>
   * <code> Input : "abcdef", step 2 : "efabcd"</code>
   * 
   * 
   * @param a_Source
   *          The initial values
   * @param a_Step
   *          The amount of char to shift
   * @return a new array containing the modified <code>a_Source</code>
   */
  protected char[] rightRotation(char[] a_Source, int a_Step)
  {
    char[] r = new char[a_Source.length];
    return rightRotation(a_Source, r, a_Step);
  }

  /**
   * Shift to the right the array of the given amount of char. The <code>
   * a_Step</code>
   * chars thrown beyond the last position move to the first position
   * 
   * <br>
   * <b> Example:</b>
   * 
   * <br>
   * <code> Input : "abcdef", step 2 : "efabcd"</code>
   * 
   * 
   * @param a_Source
   *          The initial values
   * @param a_Result
   *          The array receiving the result
   * @param a_Step
   *          The amount of char to shift
   * @return <code>a_Result</code> containing the modified <code>a_Source</code>
   */
  protected char[] rightRotation(char[] a_Source, char[] a_Result,
      int a_Step)
  {
    // a_Step must be in [0, l], otherwise arraycopy throws. Example l=6, step 2: [0,4) goes to
    // [2,6), then [4,6) goes to [0,2). The second copy reads the source tail, so a_Result must be
    // a different array.
    final int l = a_Source.length;
    System.arraycopy(a_Source, 0, a_Result, a_Step, l - a_Step);
    System.arraycopy(a_Source, l - a_Step, a_Result, 0, a_Step);
    return a_Result;
  }

  /**
   * Return a array representing the sub array of <code>a_Source</code>.
   * 
   * @param a_Source
   *          The source from where we extract the sub array.
   * @param a_Start
   *          The start index
   * @param a_Stop
   *          The last index (the returned array muss not include the character
   *          at the <code>a_Stop</code> index)
   * @return A sub-array of <code>a_Source</code>
   */
  protected char[] getSubArray(char[] a_Source, int a_Start, int a_Stop)
  {
    // The length is capped by the source length alone, without a_Start. Callers here always pass
    // 0.
    final int l = Math.min(a_Stop - a_Start, a_Source.length);
    final char[] ret = new char[l];
    System.arraycopy(a_Source, a_Start, ret, 0, l);
    return ret;
  }
}
