/*
 * Models a tree of taximeter tariff conditions, where each node holds counters and child
 * conditions and decides during a trip which branch is active. Nodes are read and written
 * recursively in two layouts: shared storage without runtime state, and a cache that adds the
 * runtime fields. CheckCondition tests a node against the current area, zone and speed, asks the
 * parent to activate it, and then descends into its children. The parent's Activate marks one
 * child active, deactivates the other children and tracks an exclusive child. SetCurrDistance
 * feeds distance counters of active nodes, GetCost sums counter totals over the whole tree, and
 * Recalculate rewinds the activation timer when movement starts.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.CxArrays;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.CxFormat;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public class TaxConditionV2 extends NamedItem implements ITaxCondition {
    /**
     * Codes stored in ConditionType; for a node with a parent, any value not handled in
     * CheckCondition (such as Unknown) leaves the condition unmet.
     */
    public static class TaxConditionTypes {
        public static final int Unknown = 0;
        public static final int Area = 1;
        public static final int Speed = 2;
        public static final int Zone = 3;
    }

    // Родитель
    protected ITaxCondition Parent;
    // Исключающий потомок
    protected ITaxCondition ExclusiveChild;
    // Потомки
    public ITaxCondition[] Children;
    // Счетчики
    public ITaxCounter[] Counters;
    // Описание
    public int ConditionType;
    /**
     * Inclusive speed range checked by Speed conditions; SpeedMax 0 means no upper bound.
     */
    public int SpeedMin;
    public int SpeedMax;
    /**
     * Seconds a Speed condition must keep matching before it counts as met.
     */
    public int ActivateAfter;
    public boolean IsExclusive;
    /**
     * Zone identifier compared with the current zone by Zone conditions.
     */
    public long IDZone;

    // Считывание из общего хранилища

    public TaxConditionV2(DataReaderLevel reader) throws IOException {
        // Parent stays null and SetNull is not called, so runtime fields keep Java defaults
        // (isActivated false) until Reset.
        read(reader);
    }

    // Создание из общего хранилища

    protected TaxConditionV2(DataReaderLevel reader, ITaxCondition parent) throws IOException {
        // read never uses Parent, so assigning it afterwards is enough.
        read(reader);
        Parent = parent;
    }

    /**
     * Layout is common properties, a nullable counter count with that many counters, then a
     * nullable child count with that many children read recursively; a null count yields an empty
     * array.
     */
    public boolean read(DataReaderLevel reader) throws IOException {
        readCommonProperties(reader);

        Integer countersCount = reader.readNInt();
        // The array's runtime type is TaxCounterV2[], so newCounter must return a TaxCounterV2 or
        // subclass, or the store throws ArrayStoreException; the same holds for newChild and
        // Children.
        Counters = new TaxCounterV2[countersCount == null ? 0 : countersCount.intValue()];
        for (int i = 0; i < Counters.length; i++) {
            Counters[i] = newCounter();
            Counters[i].read(reader);
        }

        Integer childrenCount = reader.readNInt();
        Children = new TaxConditionV2[childrenCount == null ? 0 : childrenCount.intValue()];
        for (int i = 0; i < Children.length; i++) {
            // The child is built with this node as parent before reading, so its SetNull leaves it
            // inactive.
            Children[i] = newChild();
            Children[i].read(reader);
        }

        return true;
    }

    // Счетчик и дочернее условие версии этого условия (версия 3 создает свои)
    protected ITaxCounter newCounter() {
        return new TaxCounterV2();
    }

    /**
     * The child constructor links the new node to this one as its parent.
     */
    protected TaxConditionV2 newChild() {
        return new TaxConditionV2(this);
    }

    // Сохранение в общее хранилище

    public boolean write(DataWriterLevel writer) throws IOException {
        writeCommonProperties(writer);

        if (Counters == null || Counters.length == 0) {
            writer.putFlagZero();
        } else {
            writer.putInt(Counters.length);
            for (int i = 0; i <  Counters.length; i++)
                Counters[i].write(writer);
        }

        if (Children == null || Children.length == 0) {
            writer.putFlagZero();
        } else {
            writer.putInt(Children.length);
            for (int i = 0; i <  Children.length; i++)
                Children[i].write(writer);
        }

        return true;
    }

    // Считывание из внутреннего кеша

    public void readFromCache(DataReaderLevel reader) throws IOException {
        // Same as read but with the runtime fields right after the common properties; the order
        // must match writeToCache.
        readCommonProperties(reader);
        readPrivateFields(reader);

        final Integer countersCount = reader.readNInt();
        Counters = new TaxCounterV2[countersCount == null ? 0 : countersCount.intValue()];
        for (int i = 0; i < Counters.length; i++) {
            ITaxCounter counter = newCounter();
            counter.readFromCache(reader);
            Counters[i] = counter;
        }

        final Integer childrenCount = reader.readNInt();
        Children = new TaxConditionV2[childrenCount == null ? 0 : childrenCount.intValue()];
        for (int i = 0; i < Children.length; i++) {
            // SetNull runs in the child constructor first, then the cached runtime values
            // overwrite its defaults.
            TaxConditionV2 child = newChild();
            child.readFromCache(reader);
            Children[i] = child;
        }
    }

    // Сохранение во внутренний кеш

    public boolean writeToCache(DataWriterLevel writer) throws IOException {
        writeCommonProperties(writer);
        writePrivateFields(writer);

        if (Counters == null || Counters.length == 0) {
            writer.putFlagZero();
        } else {
            writer.putInt(Counters.length);
            for (int i = 0; i <  Counters.length; i++)
                Counters[i].writeToCache(writer);
        }

        if (Children == null || Children.length == 0) {
            writer.putFlagZero();
        } else {
            writer.putInt(Children.length);
            for (int i = 0; i <  Children.length; i++)
                Children[i].writeToCache(writer);
        }

        return true;
    }

    // Общие методы

    public TaxConditionV2() {
        Parent = null;
        Counters = new TaxCounterV2[]{};
        SetNull();
        ID = 0;
        Name = null;
        ConditionType = TaxConditionTypes.Area;
        IDZone = 0L;
    }

    /**
     * Description fields keep Java defaults (ConditionType 0) until read fills them.
     */
    public TaxConditionV2(TaxConditionV2 owner) {
        Parent = owner;
        Counters = new TaxCounterV2[]{};
        SetNull();
    }

    // Получить информацию по условию
    public String GetInfo(int level) {
        String res = "";
        if (level > 0) {
            res = "\u0423\u0441\u043b\u043e\u0432\u0438\u0435 \"" + Name + "\" :\n";
            for (int i = 0; i < Counters.length; i++)
                res += "  " + Counters[i].GetInfo() + "\n";
        }
        for (int i = 0; i < Children.length; i++)
            res += Children[i].GetInfo(level + 1);
        return res;
    }

    public String getShortInfo(int level) {
        String res = "";
        if (level > 0) {
            res = Name + ":\n";
            for (int i = 0; i < Counters.length; i++)
                res += "\t" + Counters[i].getShortInfo() + "\n";
        }
        for (int i = 0; i < Children.length; i++)
            res += Children[i].getShortInfo(level + 1);
        return res;
    }

    // Сбросить все счетчики и условия
    public void Reset() {
        SetNull();
        for (int i = 0; i < Counters.length; i++)
            Counters[i].Reset();
        for (int i = 0; i < Children.length; i++)
            Children[i].Reset();
    }

    // Установить дистанцию, пройденную в активном условии
    public void SetCurrDistance(double dist, double tripKm, int tripMinutes) {
        CurrDistanceKm = dist;
        // Если условие активировано
        if (isActivated) {
            LastDistanceKm = dist;
            // Внимание: пока реализовано только для текущего узла (все дочерние условия - с текущей скоростью!!!)
            for (int i = 0; i < Counters.length; i++) {
                if (!Counters[i].GetIsTime())
                    Counters[i].SetCurrentStepValue(LastDistanceKm - StartDistanceKm, tripKm, tripMinutes);
            }
        }
        // Every child gets the distance whether or not it is active, so it can use it as its start
        // distance when activated later.
        for (int j = 0; j < Children.length; j++)
            Children[j].SetCurrDistance(dist, tripKm, tripMinutes);
    }

    // Установить переменные в значение по умолчанию
    protected void SetNull() {
        // A node without a parent counts as always active; other nodes wait for the parent's
        // Activate.
        ExclusiveChild = null;
        if (Parent != null)
            isActivated = false;
        else
            isActivated = true;
        CurrDistanceKm = 0;
        StartDistanceKm = 0;
        LastDistanceKm = 0;
        ConditionTimeForActivate = null;
        LastActivationTime = null;
    }

    // Проверить условие
    public boolean CheckCondition(long idArea, Long idZone, int speed, boolean isGoing) {
        return CheckCondition(idArea, idZone, speed, false, false, isGoing);
    }

    /**
     * With recalculate true, a first match does not start a fresh delay timer. With
     * onlyCheckExclusive true, the children are not visited; the caller uses this to probe the
     * parent's exclusive child.
     */
    public boolean CheckCondition(long idArea, Long idZone, int speed, boolean onlyCheckExclusive, boolean recalculate, boolean isGoing) {
        boolean conditionMet = false;
        if (Parent == null) {
            conditionMet = true;
        } else {
            switch (ConditionType) {
                case TaxConditionTypes.Area:
                    // Area conditions match on the ID inherited from NamedItem.
                    conditionMet = idArea == ID;
                    break;
                case TaxConditionTypes.Speed:
                    // Example: SpeedMin 10 and SpeedMax 0 match any speed from 10 up; SpeedMax 40
                    // rejects 45.
                    conditionMet = (SpeedMin <= speed) && ((speed <= SpeedMax) || (SpeedMax == 0));
                    if (conditionMet) {
                        // The first match starts the timer at now and, with ActivateAfter above 0,
                        // still reports unmet. Example with ActivateAfter 30: unmet at 0 s and at
                        // 20 s, met from 30 s on. With ActivateAfter 0 the first match is met at
                        // once.
                        if (null == ConditionTimeForActivate && !recalculate) {
                            if (ActivateAfter > 0) {
                                conditionMet = false;
                                InternalLog.log("TAXIMETR: \u0423\u0441\u043b\u043e\u0432\u0438\u0435 ", Name, " \u0431\u0443\u0434\u0435\u0442 \u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0447\u0435\u0440\u0435\u0437 ", DataUtils.getInt(ActivateAfter), " \u0441\u0435\u043a\u0443\u043d\u0434)");
                            }
                            ConditionTimeForActivate = InternalClock.now();
                        } else if (ActivateAfter > CxDate.getSecondSince(ConditionTimeForActivate)) {
                            conditionMet = false;
                        }
                    } else {
                        // Leaving the speed range clears the timer, so the delay starts again from
                        // zero; unlike Zone, this does not deactivate the node.
                        ConditionTimeForActivate = null;
                    }
                    break;
                case TaxConditionTypes.Zone:
                    // A null zone never matches, and a mismatch deactivates the node at once,
                    // which also deactivates its children.
                    conditionMet = idZone != null && IDZone == idZone.longValue();
                    if (!conditionMet)
                        Deactivate();
                    break;
            }
        }

        // A met, inactive node asks its parent to activate it. A non-exclusive node gives way
        // while the parent's exclusive child still matches. If that child no longer matches, the
        // node replaces it. An exclusive node always takes over.
        if (conditionMet) {
            if ((Parent != null) && (!isActivated)) {
                if ((Parent.GetExclusiveChild() == null) || IsExclusive) {
                    Parent.Activate(this);
                } else if (Parent.GetExclusiveChild() != null) {
                    if (!Parent.GetExclusiveChild().CheckCondition(idArea, idZone, speed, true, false, false)) {
                        Parent.Activate(this);
                    } else if (IsExclusive) {
                        Parent.Activate(this);
                    }
                }
            }

            // Only met nodes check their children, and they do so without recalculate, so each
            // child's delay works normally.
            if (!onlyCheckExclusive) {
                for (int i = 0; i < Children.length; i++)
                    Children[i].CheckCondition(idArea, idZone, speed, false, false, false);
            }
        }
        return conditionMet;
    }

    // Пересчитать все дочерние узлы (начало движения)
    public void Recalculate(int minutesWithoutMoving, float geoDistance, long idArea, Long idZone, int speed) {
        // The activation timer is moved back by minutesWithoutMoving. The check then runs with
        // recalculate true, which does not start a fresh delay timer.
        ConditionTimeForActivate = CxDate.addMinutes(InternalClock.now(), -minutesWithoutMoving);
        // With the timer moved back, a delay is already satisfied. Example: 5 idle minutes make
        // 300 s, which passes an ActivateAfter of 120. An unmet node leaves its children
        // untouched.
        if (CheckCondition(idArea, idZone, speed, false, true, false)) {
            // These override the now-time and parent distance that Activate may have set during
            // the check, so time counters cover the idle minutes and distance counters start from
            // geoDistance.
            LastActivationTime = ConditionTimeForActivate;
            StartDistanceKm = 0;
            LastDistanceKm = geoDistance;
            for (int i = 0; i < Counters.length; i++) {
                // Each counter is fixed before being seeded with idle minutes (time counters) or
                // geoDistance (distance counters).
                Counters[i]. FixCounter();
                if (Counters[i].GetIsTime())
                    Counters[i].SetCurrentStepValue(minutesWithoutMoving, 0, 0);
                else
                    Counters[i].SetCurrentStepValue(LastDistanceKm, 0, 0);
            }
            for (int i = 0; i < Children.length; i++) {
                Children[i].Recalculate(minutesWithoutMoving, geoDistance, idArea, idZone, speed);
            }
        }
    }

    // Установить дистанцию начала использования тарифа
    public void SetStartDistance(double dist) {
        StartDistanceKm = dist;
    }

    // Активировать дочернее условие
    public void Activate(ITaxCondition ChildCondition) {
        for (int i = 0; i < Children.length; i++) {
            if (ChildCondition == Children[i]) {
                if (Children[i].GetIsExclusive()) {
                    ExclusiveChild = Children[i];
                }  else {
                    ExclusiveChild = null;
                }
                java.util.Date activationTime = InternalClock.now();
                Children[i].SetLastActivationTime(activationTime);
                Children[i].SetStartDistance(CurrDistanceKm);
                Children[i].SetIsActivated(true);
                InternalLog.log("TAXIMETR: \u0410\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u043e \u0443\u0441\u043b\u043e\u0432\u0438\u0435 (Name: ",
                        Children[i].GetName(),
                        " StartDistance: ",
                        DataUtils.getDouble(CurrDistanceKm),
                        " LastActivationTime: ",
                        CxFormat.format(activationTime),
                        ")");
            } else {
                Children[i].Deactivate();
            }
        }
    }

    // Рекурсивно вычисляет стоимость
    public double GetCost(double tripKm, int tripMinutes) {
        double minutes = 0;
        double res = 0;
        for (int i = 0; i < Counters.length; i++) {
            if (Counters[i].GetIsTime()) {
                if (LastActivationTime != null) {
                    minutes = (double) CxDate.getSecondSince(LastActivationTime) / 60;
                } else {
                    minutes = 0;
                }
                Counters[i].SetCurrentStepValue(minutes, tripKm, tripMinutes);
            } else {
                Counters[i].updateSum(tripKm, tripMinutes);
            }
            res += Counters[i].getSum();
        }
        for (int j = 0; j < Children.length; j++)
            res += Children[j].GetCost(tripKm, tripMinutes);
        return res;
    }

    // Деактивировать все условие
    public void Deactivate() {
        if (isActivated) {
            for (int i = 0; i < Counters.length; i++)
                Counters[i].FixCounter();
            isActivated = false;
        }
        Activate(null);
        LastActivationTime = null;
        ConditionTimeForActivate = null;
    }

    public void StopHere() {}

    /**
     * Walks depth-first, parent before children, adding a new NamedItem for each Area node with a
     * nonzero ID.
     */
    public void collectAreaList(java.util.Vector res) {
        if ((ConditionType == TaxConditionTypes.Area) && (ID != 0)) {
            res.addElement(new NamedItem(ID, Name));
        }
        for (int i = 0, l = Children.length; i < l; i++)
            Children[i].collectAreaList(res);
    }

    /**
     * Text covers the description fields and nested counters and children, but no runtime fields.
     */
    protected void appendPropertiesText(java.lang.StringBuffer into) {
        super.appendPropertiesText(into);
        into.append(", ConditionType=");
        into.append(ConditionType);
        into.append(", SpeedMin=");
        into.append(SpeedMin);
        into.append(", SpeedMax=");
        into.append(SpeedMax);
        into.append(", ActivateAfter=");
        into.append(ActivateAfter);
        into.append(", IsExclusive=");
        into.append(IsExclusive);
        into.append(", IDZone=");
        into.append(IDZone);
        into.append(", Counters=");
        into.append(CxArrays.toString(Counters));
        into.append(", Children=");
        into.append(CxArrays.toString(Children));
    }

    // Юзабельные методы из интерфейса

    public void SetIsActivated(boolean value) {
        isActivated = value;
    }

    public ITaxCondition GetExclusiveChild() {
        return ExclusiveChild;
    }

    public boolean GetIsExclusive() {
        return IsExclusive;
    }

    public void SetLastActivationTime(java.util.Date value) {
        LastActivationTime = value;
    }

    public String GetName() {
        return Name;
    }

    /**
     * These fixed values report no running or going conditions and use multipliers of 1; the
     * interface requires them.
     */
    public boolean HasRunningCondition() {
        return false;
    }

    public boolean HasGoingCondition() {
        return false;
    }

    public boolean GetAllTime() {
        return false;
    }

    public boolean GetAllDistance() {
        return false;
    }

    public double GetTimeMultiplier() {
        return 1;
    }

    public double GetDistanceMultiplier() {
        return 1;
    }

    protected String getClassShortName() {
        return "TaxConditionV2";
    }

    /**
     * NamedItem fields come first, then the six description fields, in the same order
     * writeCommonProperties writes them.
     */
    protected void readCommonProperties(DataReaderLevel reader) throws IOException {
        super.read(reader);
        ConditionType = reader.readInt();
        SpeedMin = reader.readInt();
        SpeedMax = reader.readInt();
        ActivateAfter = reader.readInt();
        IsExclusive = reader.readBool();
        IDZone = reader.readLong();
    }

    // Приватные поля

    protected boolean isActivated;
    /**
     * CurrDistanceKm is the last distance given to SetCurrDistance, StartDistanceKm the distance
     * at activation, and LastDistanceKm the latest distance seen while active.
     */
    protected double CurrDistanceKm;
    protected double StartDistanceKm;
    protected double LastDistanceKm;
    /**
     * ConditionTimeForActivate is when the current speed match began; LastActivationTime is when
     * the node was activated and is the base for time counters.
     */
    protected java.util.Date ConditionTimeForActivate;
    protected java.util.Date LastActivationTime;

    /**
     * Runtime state kept only in the cache layout; the order must match writePrivateFields.
     */
    protected void readPrivateFields(DataReaderLevel reader) throws IOException {
        isActivated = reader.readBool();
        CurrDistanceKm = reader.readDouble();
        StartDistanceKm = reader.readDouble();
        LastDistanceKm = reader.readDouble();
        ConditionTimeForActivate = reader.readDateTime();
        LastActivationTime = reader.readDateTime();
    }

    protected void writePrivateFields(DataWriterLevel writer) throws IOException {
        writer.putBool(isActivated);
        writer.putDouble(CurrDistanceKm);
        writer.putDouble(StartDistanceKm);
        writer.putDouble(LastDistanceKm);
        writer.putDateTime(ConditionTimeForActivate);
        writer.putDateTime(LastActivationTime);
    }

    protected void writeCommonProperties(DataWriterLevel writer) throws IOException {
        super.write(writer);
        writer.putInt(ConditionType);
        writer.putInt(SpeedMin);
        writer.putInt(SpeedMax);
        writer.putInt(ActivateAfter);
        writer.putBool(IsExclusive);
        writer.putLong(IDZone);
    }
}
