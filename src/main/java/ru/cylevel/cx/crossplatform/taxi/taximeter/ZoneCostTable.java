/*
 * Looks up prices between zone pairs. ZonesIDList maps zone ids to positions, and CostTable is
 * indexed by the start position as row and the final position as column. Lookups search the first
 * mSize ids linearly. An unknown id yields 0 from GetCost and false from SetCost. The stream holds
 * the id array, then a row count or a zero flag, then each row.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public final class ZoneCostTable implements BinarySerializable, BinaryDeserializable {

	double[][] CostTable;	
	long[] ZonesIDList;
	/**
	 * Set only by read when rows are present; it bounds the id search, so ZonesIDList must hold at
	 * least mSize entries.
	 */
	int mSize;
	
	ZoneCostTable(DataReaderLevel in) throws IOException {
		read(in);
	}

	   
	@Override
	public boolean write(DataWriterLevel out) throws IOException {
		ArraySerializer.write(ZonesIDList, out);
		// A null or empty table is written as a zero flag instead of a row count.
		if (CostTable == null || CostTable.length == 0) {
	            out.putFlagZero();
	    } else {
		        out.putInt(CostTable.length);
		        for (int i = 0; i < CostTable.length; i++) {
		        	ArraySerializer.write(CostTable[i], out);
		        }
			        
	      }
		return true;
	}


	@Override
	public boolean read(DataReaderLevel in) throws IOException {
		ZonesIDList = ArraySerializer.readLong(in);
		
		Integer rowCount = in.readNInt();
		// A null count leaves the table null and mSize unchanged.
		if(rowCount != null) {
	        CostTable = new double[rowCount][];
	         for (int i = 0; i < CostTable.length; i++) {
	        	 CostTable[i] = ArraySerializer.readDouble(in);
	         }
	         mSize = rowCount;
		}else{
			 CostTable = null;
		}
		return true;
	}

	boolean SetCost(long ZoneIDStart, long ZoneIDFinal, double cost){
		boolean Result = true;
		PairIndex indexes = GetIndexes(ZoneIDStart, ZoneIDFinal);
		// The cell is written only when both ids are found; otherwise the table is left untouched.
		if(indexes.goodindex){
			CostTable[indexes.row][indexes.column] = cost;
			Result = true;
		}else{
			Result = false;
		}	
		return Result;
	}
		
	
	double GetCost(long ZoneIDStart, long ZoneIDFinal){
		double Result = 0;		
		PairIndex indexes = GetIndexes(ZoneIDStart, ZoneIDFinal);
		if(indexes.goodindex){
			Result = CostTable[indexes.row][indexes.column];
		}else{
			Result = 0;
		}	
		return Result;
	}
	
	
	int GetSize(){
		return mSize;
	}
		
	
	class PairIndex {
		int row;
		int column;
		boolean goodindex;		
	}
	
	/**
	 * Example: ids {10, 20, 30} with start 20 and final 30 give row 1, column 2. The first match
	 * wins for a duplicated id, and the final id is searched only if the start id was found.
	 */
	private PairIndex GetIndexes(long ZoneIDStart, long ZoneIDFinal){
		PairIndex Result = new PairIndex();
		Result.goodindex = false;
		boolean IndexFound = false;
		int StartIndex = 0;
		int FinalIndex = 0;	
		
		for (int i = 0; i < mSize; i++) {
			if (ZonesIDList[i] == ZoneIDStart) {				
				//Нашли 1 элемент пары
				StartIndex = i;					
				IndexFound = true;
				break;
			}			
		}
		
		if(IndexFound) {
			IndexFound = false;
			for (int i = 0; i < mSize; i++) {
				if (ZonesIDList[i] == ZoneIDFinal) {				
					//Нашли 2 элемент пары
					FinalIndex = i;
					IndexFound = true;
					break;
				}
				
			}	
		}
	
		if(IndexFound){
			Result.column = FinalIndex;
			Result.row = StartIndex;
			Result.goodindex = true;
		}
		
		return Result;		
	}	
}
