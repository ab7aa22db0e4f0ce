/*
 * Carries an accepted order's ID, an optional trading time and its tariff through the binary
 * layer. write() and read() use the same order: the order ID, the nullable trading time, then a
 * nested child level that holds only the tariff.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_0.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV1;

public class AcceptedOrderInfo
	implements BinarySerializable, BinaryDeserializable
{
	public long OrderID;
	public Integer TradingTime;
	private TaxTariffV1 _taxTariff;
	
	public AcceptedOrderInfo(long orderID, TaxTariffV1 taxTariff)
	{
		OrderID = orderID;
		_taxTariff = taxTariff;
	}
	public AcceptedOrderInfo()
	{
	}
	public TaxTariffV1 getTaxTariff_1_0()
	{
		return _taxTariff;
	}
	public boolean write(DataWriterLevel dwLevel) throws IOException
	{
		dwLevel.putLong(OrderID);

		dwLevel.putNInt(TradingTime);

		// The child level is opened and released even when there is no tariff, so the nested slot
		// is always present in the stream.
		DataWriterLevel childDwLevel = dwLevel.getWriter().get();
		
		writeTaxTariff(childDwLevel);
		
		childDwLevel.release();
		
		
		return true;
	}
	public boolean read(DataReaderLevel drLevel) throws IOException
	{
		OrderID = drLevel.readLong();
		TradingTime = drLevel.readNInt();
		
		// getReader().get() may yield null, and readTaxTariff then clears the tariff.
		DataReaderLevel reader = drLevel.getReader().get();
		
		readTaxTariff(reader);
		
		return true;
	}
	protected void writeTaxTariff(DataWriterLevel dwLevel) throws IOException
	{
		if (_taxTariff != null)
		{
			_taxTariff.write(dwLevel);
		}	
	}
	protected void readTaxTariff(DataReaderLevel drLevel)  throws IOException
	{
		if (drLevel != null)
		{
			// The finally releases the child level even when reading the tariff throws.
			try 
			{
				_taxTariff = new TaxTariffV1();
				_taxTariff.read(drLevel);
			} finally
			{
				if (drLevel != null)
				{
					drLevel.release();
				}
			}
		}
		else
		{
			_taxTariff = null;
		}
	}
}
