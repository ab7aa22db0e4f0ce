/*
 * Models one node in a tree of taximeter tariff conditions, where each node owns pricing counters
 * and child conditions. CheckCondition tests a node's area or speed range and activation delay,
 * then asks its parent to Activate it; Activate switches on that child and deactivates every
 * sibling. SetCurrDistance pushes the odometer reading down the tree to feed distance counters,
 * and GetCost adds up all counter sums, feeding time counters the minutes since activation. Two
 * serialized forms exist: read/write carry configuration only, while readFromCache/writeToCache
 * also carry runtime state, and each pair must keep the same field order.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.CxArrays;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.CxFormat;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public class TaxConditionV1
  extends NamedItem
  implements ITaxCondition
{

  public TaxConditionV1(DataReaderLevel inData)
     throws IOException
{
    super(inData);
}

  /**
   * Used by read for child nodes; Parent is assigned only after this(inData) returns.
   */
  private TaxConditionV1(DataReaderLevel inData, TaxConditionV1 parent)
     throws IOException
{
    this(inData);
    Parent = parent;
}

  /**
   * Null marks the root: SetNull makes the root active and every other node inactive, and
   * CheckCondition always lets the root pass.
   */
  private TaxConditionV1 Parent;
  /**
   * Set by Activate to the chosen child when that child is exclusive, and to null when it is not;
   * CheckCondition looks at it before letting a non-exclusive sibling take over.
   */
  private TaxConditionV1 ExclusiveChild;

  /**
   * When true, the node is matched by comparing idArea with its ID instead of by speed, and
   * collectAreaList reports it if its ID is nonzero.
   */
  public boolean IsArea;

  //последняя активация условия
  private Date LastActivationTime;


  /**
   * SpeedMin and SpeedMax form an inclusive range, and a SpeedMax of 0 means no upper bound: with
   * SpeedMin 10 and SpeedMax 0, speed 9 fails and speed 200 passes.
   */
  public int SpeedMin;
  public int SpeedMax;

  /**
   * Seconds the speed must stay in range, measured from ConditionTimeForActivate, before the node
   * may activate.
   */
  public int ActivateAfter;

  public boolean IsExclusive;

  public TaxCounterV1[] Counters;
  public TaxConditionV1[] Children;

  /**
   * Updated by SetCurrDistance even while inactive, so Activate can hand the current reading to a
   * child as its start distance.
   */
  private double CurrDistanceKm;
  //расстояние на момент активации условия
  private double StartDistanceKm;
  //активно ли условие
  private boolean IsActiveted;
  //сколько осталось до конца активирования условия
  private Date ConditionTimeForActivate;

  private double LastDistanceKm;

  /**
   * Each time counter is fed the minutes since LastActivationTime (for example, 90 seconds gives
   * 1.5), or 0 if the node was never activated; then every counter sum and every child's cost is
   * added. tripKm and tripMinutes are only passed down.
   */
  public double GetCost(double tripKm, int tripMinutes)
  {
    double val = 0.0;

    for (int i = 0; i < Counters.length; i++)
    {

      if (Counters[i].IsTime)
      {


        double timeMinutes = 0.0;
        if (LastActivationTime != null)
          timeMinutes = CxDate.getSecondSince(LastActivationTime) / 60d;



        Counters[i].SetCurrentStepValue(timeMinutes);
      }
      val += Counters[i].GetSum();

    }

    // Children are summed whether or not they are active; a deactivated child has
    // LastActivationTime null, so its time counters are fed 0 minutes.
    for (int i = 0; i < Children.length; i++)
    {

      val += Children[i].GetCost(tripKm, tripMinutes);

    }

    return val;
  };

  /**
   * Called on the root with deep 0, it omits the root's own header and counters; each child level
   * raises deep, so every descendant prints its name and counters.
   */
  @Override
  public String getShortInfo(int deep)
    {
	 String v = "";
	 if (deep>0)
	 {
	   v = this.Name+":\n";
	   for(int i = 0;i<Counters.length;i++)
	   {
	    v += "\t"+Counters[i].getShortInfo()+"\n";
	   }
	 }
	for (int i = 0; i < Children.length; i++)
     {
       v += Children[i].getShortInfo(deep+1);
     }
	 return v;
}

  /**
   * Same depth rule as getShortInfo: the deep-0 caller is skipped and all descendants are listed
   * with their counters.
   */
  @Override
  public String GetInfo(int deep)
  {
    String val = "";
    if (deep > 0)
    {
      val = "Условие \"" + this.Name + "\" :\n";

      for (int i = 0; i < Counters.length; i++)
      {

        val += "  " + Counters[i].GetInfo() + "\n";
      }
    }

    for (int i = 0; i < Children.length; i++)
    {

      val += Children[i].GetInfo(deep +1);
    }

    return val;
  }

  /**
   * Shared by write and writeToCache; the order must match readCommonProperties: base fields,
   * IsArea, SpeedMin, SpeedMax, ActivateAfter, IsExclusive.
   */
  protected void writeCommonProperties(DataWriterLevel outData)
     throws IOException {

      super.write(outData);
    outData.putBool(this.IsArea);
    outData.putInt(this.SpeedMin);
    outData.putInt(this.SpeedMax);
    outData.putInt(this.ActivateAfter);
    outData.putBool(this.IsExclusive);
  }


  /**
   * Configuration layout: common properties, then a counter count and the counters, then a child
   * count and the children. A null or empty array is written as a zero flag.
   */
  public boolean write(DataWriterLevel outData)
      throws IOException {
    writeCommonProperties(outData);

      if (Counters == null || Counters.length == 0)
          outData.putFlagZero();
      else {
           outData.putInt(Counters.length);
           for (int i = 0; i < Counters.length; ++i)
               Counters[i].write(outData);
      }
       
       if (Children == null || Children.length == 0)
           outData.putFlagZero();
       else {
            outData.putInt(Children.length);
            for (int j = 0; j < Children.length; ++j)
                Children[j].write(outData);
       }
    
    return true;

    }

    private void readCommonProperties(DataReaderLevel inData)
      throws IOException {
    super.read(inData);
    IsArea = inData.readBool();
    SpeedMin = inData.readInt();
    SpeedMax = inData.readInt();
    ActivateAfter = inData.readInt();
    IsExclusive = inData.readBool();
  }


    /**
     * Mirrors write; a null count from readNInt becomes an empty array, and each child is built
     * with this node as its parent.
     */
    public boolean read(DataReaderLevel inData)
      throws IOException {
    readCommonProperties(inData);

    Integer nCounters = inData.readNInt();
    if (nCounters==null)
       nCounters = 0;
       
    Counters = new TaxCounterV1[nCounters];
    for (int i = 0; i < nCounters; i++) 
      Counters[i] = new TaxCounterV1(inData);
        
    Integer nChildren = inData.readNInt();
    if (nChildren==null)
       nChildren = 0;

    Children = new TaxConditionV1[nChildren];
    for (int i = 0; i < nChildren; i++)
      Children[i] = new TaxConditionV1(inData,this);

    return true;}

  /**
   * Runtime state sits between the common properties and the counters, exactly as writeToCache
   * puts it.
   */
  public void readFromCache(DataReaderLevel inData)
  throws IOException {
    readCommonProperties(inData);

    readPrivateFields(inData);

    Integer nCounters = inData.readNInt();
    if (nCounters==null)
       nCounters = 0;

    Counters = new TaxCounterV1[nCounters];
    for (int i = 0; i<nCounters; i++) {
      TaxCounterV1 counter = new TaxCounterV1();
      counter.readFromCache(inData);
      Counters[i] = counter;
    }

    Integer nChildren = inData.readNInt();

    if (nChildren==null)
      nChildren = 0;

    Children = new TaxConditionV1[nChildren];
    for (int i = 0; i<nChildren; i++) {
      //Передаем указатель на родителя для формирования дерева условий
      TaxConditionV1 condition = new TaxConditionV1(this);
      condition.readFromCache(inData);
      Children[i] = condition;
    }
  }

  public boolean writeToCache(DataWriterLevel outData)
  throws IOException {
    writeCommonProperties(outData);

    writePrivateFields(outData);

      if (Counters == null || Counters.length == 0)
          outData.putFlagZero();
      else {
           outData.putInt(Counters.length);
           for (int i = 0; i < Counters.length; ++i)
               Counters[i].writeToCache(outData);
      }

      if (Children == null || Children.length == 0)
          outData.putFlagZero();
      else {
           outData.putInt(Children.length);
           for (int j = 0; j < Children.length; ++j)
               Children[j].writeToCache(outData);
       }

    return true;
  }

  /**
   * Field order must match readPrivateFields.
   */
  private void writePrivateFields(DataWriterLevel outData) throws IOException {
    outData.putBool(IsActiveted);
    outData.putDouble(CurrDistanceKm);
    outData.putDouble(StartDistanceKm);
    outData.putDouble(LastDistanceKm);
    outData.putDateTime(ConditionTimeForActivate);
    outData.putDateTime(LastActivationTime);
  }

  @Override
  protected String getClassShortName() {
    return "TaxCondition";
  }

  @Override
  protected void appendPropertiesText(StringBuffer sb) {
    super.appendPropertiesText(sb);
    sb.append(", IsArea=");
    sb.append(IsArea);
    sb.append(", SpeedMin=");
    sb.append(SpeedMin);
    sb.append(", SpeedMax=");
    sb.append(SpeedMax);
    sb.append(", ActivateAfter=");
    sb.append(ActivateAfter);
    sb.append(", IsExclusive=");
    sb.append(IsExclusive);
    sb.append(", Counters=");
    sb.append(CxArrays.toString(Counters));
    sb.append(", Children=");
    sb.append(CxArrays.toString(Children));
  }
  private void readPrivateFields(DataReaderLevel inData) throws IOException {
    IsActiveted = inData.readBool();
    CurrDistanceKm = inData.readDouble();
    StartDistanceKm = inData.readDouble();
    LastDistanceKm = inData.readDouble();
    ConditionTimeForActivate = inData.readDateTime();
    LastActivationTime = inData.readDateTime();
  }

  public ITaxCondition GetExclusiveChild()
  {
    return ExclusiveChild;
  }
  public boolean GetIsExclusive()
  {
    return IsExclusive;
  }
  public void SetLastActivationTime(Date value)
  {
    LastActivationTime = value;
  }
  public void SetIsActivated(boolean value)
  {
    IsActiveted = value;
  }
  /**
   * Matching is by reference. The matched child records the time, takes this node's CurrDistanceKm
   * as its start distance and becomes active; every other child is deactivated. With null nothing
   * matches, so all children are deactivated and ExclusiveChild keeps its value.
   */
  public void Activate(ITaxCondition child)
  {
    for (int i = 0; i < Children.length; i++)
    {

      if (child == Children[i])
      {
        if (Children[i].IsExclusive)
          ExclusiveChild = Children[i];
        else
          ExclusiveChild = null;

        Children[i].LastActivationTime = InternalClock.now();
        Children[i].SetStartDistance(this.CurrDistanceKm);
        Children[i].IsActiveted = true;
        InternalLog.log("TAXIMETR:  Активировано условие (Name: ",
            Children[i].Name,
            " StartDistance: ",
            DataUtils.getDouble(this.CurrDistanceKm),
            " LastActivationTime: ",
            CxFormat.format(Children[i].LastActivationTime),
            ")");
      }
      else
        Children[i].Deactivate();
    }
  }
  /**
   * Builds a root: Parent is null, so SetNull marks it active; ID 0 keeps collectAreaList from
   * listing it.
   */
  public TaxConditionV1()
  {
    super((UUID)null);
    Parent = null;
    SetNull();
    this.ID = 0L;
    this.Name = null;
    this.IsArea = true;
    Counters = new TaxCounterV1[0];

  }
  /**
   * Parent is set before SetNull, so the node starts inactive.
   */
  public TaxConditionV1(TaxConditionV1 parent)
  {
    super((UUID)null);
    Parent = parent;
    SetNull();
    Counters = new TaxCounterV1[0];

  }
  /**
   * Сброс
   */
  public void Reset()
  {
    // Clears this node's runtime state, then resets its counters and the whole subtree.
    SetNull();
    for (int i = 0; i < Counters.length; i++)
    {
      Counters[i].Reset();

    }

    for (int i = 0; i < Children.length; i++)
    {
      Children[i].Reset();

    }
  }
  public void SetStartDistance(double value)
  {
    StartDistanceKm = value;
  }
  /**
   * The root stays active so its counters always run; other nodes wait for CheckCondition and
   * Activate.
   */
  private void SetNull()
  {
    ExclusiveChild = null;

    if (Parent != null)
    {
      IsActiveted = false;
    }
    else
      IsActiveted = true;

    CurrDistanceKm = 0;
    StartDistanceKm = 0;
    LastDistanceKm = 0;
    ConditionTimeForActivate = null;
    LastActivationTime = null;
  }

  /**
   * While active, distance counters get the kilometres driven since activation: with a start of
   * 3.2 and a reading of 5.0 they get 1.8. Children are updated whatever this node's state.
   */
  public void SetCurrDistance(double CurrDistance_Km, double tripKm, int tripMinutes)
  {
    CurrDistanceKm = CurrDistance_Km;

    if (IsActiveted)
    {
      LastDistanceKm = CurrDistance_Km;
      for (int i = 0; i < Counters.length; i++)
      {
        if (Counters[i].IsTime == false)
        {
          double DeltaKm = LastDistanceKm - StartDistanceKm;

          Counters[i].SetCurrentStepValue(DeltaKm);
        }
      }
    }

    for (int i = 0; i < Children.length; i++)
    {
      Children[i].SetCurrDistance(CurrDistance_Km, tripKm, tripMinutes);
    }
  }

  /**
   Проверка и активация условий; при onlyCheckExclusive == false проверяются и дочерние условия.
   */
  public boolean CheckCondition(long idArea, Long idZone, int Speed, boolean onlyCheckExclusive,
                                boolean isNeedCheckTime, boolean isGoing)
  {
    boolean val = true;
    // The root always passes. An area condition passes only when the area matches its ID. Any
    // other condition passes only while Speed is inside its range.
    if (Parent == null)
      val = true;
    else if (IsArea == false)
    {
      // Leaving the speed range stops the delay timer, so the full ActivateAfter delay starts
      // again on the next in-range check.
      if (SpeedMin > Speed || (Speed > SpeedMax && SpeedMax != 0))
      {
        ConditionTimeForActivate = null;
        val = false; //прекр. элемент
      }
      else if (ConditionTimeForActivate != null || isNeedCheckTime)
      {
        // With ActivateAfter 30 and a timer started 20 seconds ago, the check fails; it passes
        // once 30 seconds have gone by.
        if (ActivateAfter > CxDate.getSecondSince(ConditionTimeForActivate))
          val = false;
      }
      else {
        // First in-range check: the timer starts now, and the node passes at once only if
        // ActivateAfter is 0.
        if (ActivateAfter > 0)
        {
          val = false;
          InternalLog.log("TAXIMETR: Условие ", this.Name, " будет активировано через ", DataUtils.getInt(ActivateAfter),
                        " секунд");
        }
        ConditionTimeForActivate = InternalClock.now();
      }
    } else if (idArea != this.ID)
      val = false;

    // A node that passes and is not yet active asks its parent to activate it; an active node or
    // the root changes nothing here.
    if (val == true) {
      if (Parent != null && IsActiveted == false)   //Если собира. родитель
      {
        // While the parent holds an exclusive child, a non-exclusive sibling takes over only if
        // that exclusive child no longer passes its own check. onlyCheckExclusive true keeps that
        // check from recursing into its children.
        if (Parent.ExclusiveChild != null && IsExclusive == false) { //если по списку из текущего родителя
          if (!Parent.ExclusiveChild.CheckCondition(idArea, null, Speed, true, false, false))
            Parent.Activate(this);
          else if (IsExclusive)
            Parent.Activate(this);
        }
        else
          Parent.Activate(this);
      }

      // Only passing nodes recurse, so the subtree under a failing node is not checked.
      if (!onlyCheckExclusive)
        for (int i = 0; i < Children.length; i++) //далее рекурсия для Веток условий
          Children[i].CheckCondition(idArea, null, Speed, false, false, false);
    }
    return val;
  }
  /**
   Пересчёт условия: проверка и активация с учётом времени, фиксация счётчиков
   и установка пройденных минут и расстояния, затем рекурсия по дочерним условиям.
   */
  public void Recalculate(int MinutesCost, float KmCost, long idArea, Long idZone, int Speed)
  {
    // The condition is checked as if its timer started MinutesCost minutes ago, and
    // LastActivationTime is set to that moment when the check passes.
    ConditionTimeForActivate = CxDate.addMinutes(InternalClock.now(), -MinutesCost);

    if (this.CheckCondition(idArea, null, Speed, false, true, false))
    {
      // Start distance 0 and LastDistanceKm KmCost make the whole KmCost count as travelled under
      // this condition; counters are fixed before they get new step values, so MinutesCost 12
      // feeds 12 to every time counter.
      LastActivationTime = ConditionTimeForActivate;
      StartDistanceKm = 0;
      LastDistanceKm = KmCost;

      for (int i = 0; i < Counters.length; i++)
      {
        Counters[i].FixCounter();
        if (Counters[i].IsTime)
          Counters[i].SetCurrentStepValue(MinutesCost);
        else
          Counters[i].SetCurrentStepValue(KmCost);
      }

      for (int i = 0; i < Children.length; i++)
        Children[i].Recalculate(MinutesCost, KmCost, idArea, null, Speed);

    }
  }

  /**
   * Counters are fixed only when the node was active; then all children are deactivated and both
   * timers are cleared, so a later check begins the delay again.
   */
  public void Deactivate()
  {
    if (IsActiveted)
    {
      for (int i = 0; i < Counters.length; i++)
        Counters[i].FixCounter();
      IsActiveted = false;
    }
    Activate(null);
    ConditionTimeForActivate = null;
    LastActivationTime = null;
  }

  /**
   * Runs a full check from this node, children included, with no forced time check.
   */
  public boolean CheckCondition(long idArea, Long idZone, int Speed, boolean isGoing)
  {
    return CheckCondition(idArea, null, Speed, false, false, isGoing);
  }

  /**
   * Adds this node and every descendant that is an area condition with a nonzero ID, as ID and
   * name pairs, in depth-first order.
   */
  public void collectAreaList(Vector names)
{
    if (IsArea && ID!=0) {
     NamedItem item = new NamedItem(ID, Name);
     names.addElement(item);
    }
    for (int i=0, size=Children.length; i < size; ++i)
         Children[i].collectAreaList(names);
}

  /**
   * These ITaxCondition answers are fixed here: no all-time or all-distance mode, multipliers of
   * 1.0, and no going or running condition.
   */
  public boolean GetAllTime()
  {
    return false;
}

  public boolean GetAllDistance()
  {
    return false;
}

  public double GetTimeMultiplier()
  {
    return 1.0;
}

  public double GetDistanceMultiplier()
  {
    return 1.0;
}

  public String GetName()
  {
    return Name;
}

  public boolean HasGoingCondition()
   {
     return false;
 }

  public boolean HasRunningCondition()
  {
    return false;
 }

  public void StopHere()
  {
 }
}
