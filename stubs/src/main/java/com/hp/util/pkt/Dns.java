// Stand-in for the controller's packet library (com.hp.util.pkt): a DNS message (class IN) with
// its questions, answers and authority records, held, read and written by dnsjava.
package com.hp.util.pkt;

import com.hp.util.ip.IpAddress;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class Dns implements Protocol {

    /** Operation codes (by their number). */
    public enum OpCode { QUERY }

    /** Response codes and their numbers. */
    public enum ResponseCode {
        NO_ERROR(Rcode.NOERROR), NAME_ERROR(Rcode.NXDOMAIN);

        final int code;

        ResponseCode(int code) {
            this.code = code;
        }
    }

    /** Record types and their numbers. */
    public enum RecordType {
        A(Type.A), SOA(Type.SOA);

        final int code;

        RecordType(int code) {
            this.code = code;
        }
    }

    /** The data of an SOA record. */
    public static class SoaData {
        final String primaryNs;
        final String email;
        final int serial;
        final int refresh;
        final int retry;
        final int expiry;
        final int minTtl;

        public SoaData(String primaryNs, String email, int serial, int refresh, int retry, int expiry,
                       int minTtl) {
            this.primaryNs = primaryNs;
            this.email = email;
            this.serial = serial;
            this.refresh = refresh;
            this.retry = retry;
            this.expiry = expiry;
            this.minTtl = minTtl;
        }
    }

    /** A question or a resource record. */
    public static class Record {
        private final org.xbill.DNS.Record record;

        Record(org.xbill.DNS.Record record) {
            this.record = record;
        }

        /** The name without the final dot. */
        public String name() {
            return record.getName().toString(true);
        }
    }

    private final Message message;

    private Dns(Message message) {
        this.message = message;
    }

    /** Reads a DNS message from its wire form. */
    static Dns decode(byte[] data) throws IOException {
        return new Dns(new Message(data));
    }

    byte[] encode() {
        return message.toWire();
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.DNS;
    }

    public int txId() {
        return message.getHeader().getID();
    }

    public Record[] queries() {
        return message.getSection(Section.QUESTION).stream().map(Record::new).toArray(Record[]::new);
    }

    /** The message in the zone-file-like form of dig. */
    public String toDebugString() {
        return message.toString();
    }

    @Override
    public String toString() {
        return "id=" + txId() + " questions=" + Arrays.stream(queries()).map(Record::name).collect(Collectors.toList());
    }

    /** Builds a DNS message; one with answers or authority records is a response. */
    public static class Builder {
        private final Message message = new Message(0);

        /** A response to {@code request}: its id, operation, recursion wish and questions. */
        public Builder responseFor(Dns request) {
            Message req = request.message;
            txId(req.getHeader().getID());
            message.getHeader().setOpcode(req.getHeader().getOpcode());
            recurDesired(req.getHeader().getFlag(Flags.RD));
            message.getHeader().setFlag(Flags.QR);
            req.getSection(Section.QUESTION).forEach(q -> message.addRecord(q, Section.QUESTION));
            return this;
        }

        public Builder txId(int id) {
            message.getHeader().setID(id);
            return this;
        }

        public Builder opCode(OpCode code) {
            message.getHeader().setOpcode(code.ordinal());
            return this;
        }

        public Builder respCode(ResponseCode code) {
            message.getHeader().setRcode(code.code);
            return this;
        }

        public Builder recurDesired(boolean b) {
            return flag(Flags.RD, b);
        }

        public Builder svrRecurAvail(boolean b) {
            return flag(Flags.RA, b);
        }

        private Builder flag(int flag, boolean b) {
            if (b) {
                message.getHeader().setFlag(flag);
            } else {
                message.getHeader().unsetFlag(flag);
            }
            return this;
        }

        public Builder query(String name, RecordType type) {
            message.addRecord(org.xbill.DNS.Record.newRecord(name(name), type.code, DClass.IN), Section.QUESTION);
            return this;
        }

        public Builder answer(String name, RecordType type, int ttl, IpAddress addr) {
            message.addRecord(new ARecord(name(name), DClass.IN, ttl, addr.toInetAddress()), Section.ANSWER);
            return this;
        }

        public Builder authority(String name, RecordType type, int ttl, SoaData soa) {
            message.addRecord(new SOARecord(name(name), DClass.IN, ttl, name(soa.primaryNs), name(soa.email),
                    soa.serial, soa.refresh, soa.retry, soa.expiry, soa.minTtl), Section.AUTHORITY);
            return this;
        }

        public Dns build() {
            Message m = message.clone();
            if (!m.getSection(Section.ANSWER).isEmpty() || !m.getSection(Section.AUTHORITY).isEmpty()) {
                m.getHeader().setFlag(Flags.QR);
            }
            return new Dns(m);
        }

        private static Name name(String name) {
            try {
                return Name.fromString(name, Name.root);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
