/*
 * Holds a single nullable driver id and reads or writes it as a single long through the binary
 * DataReader and DataWriter levels. read(byte[]) wraps the bytes in a stream, reads from the
 * reader's root level and releases both in a finally block.
 */
package am.rocket.driver.taxi.login;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class IDDriver implements BinarySerializable {
    private Long IDDriver;

    public Long getIDDriver() {
        return IDDriver;
    }

    /**
     * Leaves the id null so an instance can be built before read fills it.
     */
    public IDDriver(){}

    public IDDriver(Long IDDriver) {
        this.IDDriver = IDDriver;
    }


    /**
     * The finally block resets the reader and closes the stream even when the read fails.
     */
    public void read(byte[] src) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(src);
        DataReader reader = new DataReader();
        try {
            reader.setStream(stream);
            read(reader.get());
        } finally {
            reader.reset();
            stream.close();
        }
    }

    public void read(DataReaderLevel level) throws IOException {
        this.IDDriver = level.readLong();
    }

    @Override
    public boolean write(DataWriterLevel level) throws IOException {
        level.putLong(this.IDDriver);
        return true;
    }
}
