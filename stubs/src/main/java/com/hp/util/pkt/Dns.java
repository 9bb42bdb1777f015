// Stand-in for the controller's packet library (com.hp.util.pkt): a DNS message with its
// questions, answers and authority records (class IN).
package com.hp.util.pkt;

import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.List;

public class Dns implements Protocol {

    /** Operation codes. */
    public enum OpCode { QUERY }

    /** Response codes and their numbers. */
    public enum ResponseCode {
        NO_ERROR(0), NAME_ERROR(3);

        final int code;

        ResponseCode(int code) {
            this.code = code;
        }
    }

    /** Record types and their numbers. */
    public enum RecordType {
        A(1), SOA(6);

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

    /** A question (no ttl, no data) or a resource record. */
    public static class Record {
        private final String name;
        final RecordType type;
        final int ttl;
        final Object data;

        Record(String name, RecordType type, int ttl, Object data) {
            this.name = name;
            this.type = type;
            this.ttl = ttl;
            this.data = data;
        }

        public String name() {
            return name;
        }
    }

    private final int txId;
    final OpCode opCode;
    final boolean response;
    final boolean recurDesired;
    final boolean recurAvail;
    final ResponseCode respCode;
    final List<Record> queries;
    final List<Record> answers;
    final List<Record> authorities;

    private Dns(Builder b) {
        txId = b.txId;
        opCode = b.opCode;
        response = b.response || !b.answers.isEmpty() || !b.authorities.isEmpty();
        recurDesired = b.recurDesired;
        recurAvail = b.recurAvail;
        respCode = b.respCode;
        queries = List.copyOf(b.queries);
        answers = List.copyOf(b.answers);
        authorities = List.copyOf(b.authorities);
    }

    @Override
    public ProtocolId id() {
        return ProtocolId.DNS;
    }

    public int txId() {
        return txId;
    }

    public Record[] queries() {
        return queries.toArray(new Record[0]);
    }

    /** Builds a DNS message; one with answers or authority records is a response. */
    public static class Builder {
        private int txId;
        private OpCode opCode = OpCode.QUERY;
        private boolean response;
        private boolean recurDesired;
        private boolean recurAvail;
        private ResponseCode respCode = ResponseCode.NO_ERROR;
        private final List<Record> queries = new ArrayList<>();
        private final List<Record> answers = new ArrayList<>();
        private final List<Record> authorities = new ArrayList<>();

        /** A response to {@code request}: its id, operation, recursion wish and questions. */
        public Builder responseFor(Dns request) {
            txId = request.txId;
            opCode = request.opCode;
            recurDesired = request.recurDesired;
            response = true;
            queries.addAll(request.queries);
            return this;
        }

        public Builder txId(int id) {
            txId = id;
            return this;
        }

        public Builder opCode(OpCode code) {
            opCode = code;
            return this;
        }

        public Builder respCode(ResponseCode code) {
            respCode = code;
            return this;
        }

        public Builder recurDesired(boolean b) {
            recurDesired = b;
            return this;
        }

        public Builder svrRecurAvail(boolean b) {
            recurAvail = b;
            return this;
        }

        public Builder query(String name, RecordType type) {
            queries.add(new Record(name, type, 0, null));
            return this;
        }

        public Builder answer(String name, RecordType type, int ttl, IpAddress addr) {
            answers.add(new Record(name, type, ttl, addr));
            return this;
        }

        public Builder authority(String name, RecordType type, int ttl, SoaData soa) {
            authorities.add(new Record(name, type, ttl, soa));
            return this;
        }

        public Dns build() {
            return new Dns(this);
        }
    }
}
