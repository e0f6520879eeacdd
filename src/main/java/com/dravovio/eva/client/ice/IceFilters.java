/*
 * Defines small predicate objects that pick elements out of collections of ICE state: candidates,
 * candidate pairs, valid pairs, check lists, STUN server checks and transactions. Each class
 * implements the raw Predicate, so test receives an Object and casts it to the one type it
 * expects. Passing another type throws ClassCastException, and a null element throws
 * NullPointerException on the first field read. Any comparison value is fixed in the constructor,
 * and test reads only that value and the element's fields without changing either. Some filters
 * compare by reference and others by equals, so similar-looking filters can disagree on distinct
 * but equal objects.
 */
package com.dravovio.eva.client.ice;

public final class IceFilters {
    /**
     * Generic, but every filter below implements it raw, which is why each test method takes
     * Object.
     */
    public interface Predicate<T> {
        public boolean test(T obj);
    }

    /**
     * Matches a IceValidCandidatePair whose generatedFrom and pair are the very same objects as the stored
     * pair's. The comparison is by reference, so equal but distinct pairs do not match.
     */
    public static final class PairMatcher implements Predicate {
        /**
         * Kept as a reference; test reads its generatedFrom and pair fields again on every call.
         */
        private final com.dravovio.eva.client.ice.IceValidCandidatePair pair;

        public PairMatcher(com.dravovio.eva.client.ice.IceValidCandidatePair pair) {
            this.pair = pair;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceValidCandidatePair match = (com.dravovio.eva.client.ice.IceValidCandidatePair) obj;
            return match.generatedFrom == this.pair.generatedFrom && match.pair == this.pair.pair;
        }
    }

    /**
     * Matches a IceTransaction by equals on its transactionId.
     */
    public static final class KeyMatcher implements Predicate {
        private final com.dravovio.eva.client.ice.TransactionId keyOfPair;

        public KeyMatcher(com.dravovio.eva.client.ice.TransactionId txid) {
            this.keyOfPair = txid;
        }

        @Override
        public final boolean test(Object obj) {
            // The outcome rests on TransactionId.equals; an element whose transactionId is null
            // throws NullPointerException.
            return ((com.dravovio.eva.client.ice.IceTransaction) obj).transactionId.equals(this.keyOfPair);
        }
    }

    /**
     * Keeps check lists whose gathering flag is set.
     */
    public static final class GatheringFilter implements Predicate {
        @Override
        public final boolean test(Object obj) {
            // The flag is read at call time, so the same check list can pass now and fail on a
            // later call.
            return ((com.dravovio.eva.client.ice.IceCheckList) obj).gathering;
        }
    }

    /**
     * Keeps STUN server checks whose completed flag is still false.
     */
    public static final class PendingServerCheckFilter implements Predicate {
        @Override
        public final boolean test(Object obj) {
            return !((com.dravovio.eva.client.ice.IceStunServerCheck) obj).completed;
        }
    }

    /**
     * Only host candidates can match.
     */
    public static final class HostComponentFilter implements Predicate {
        private final int componentId;

        public HostComponentFilter(int componentId) {
            this.componentId = componentId;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceCandidate candidate = (com.dravovio.eva.client.ice.IceCandidate) obj;
            // Both conditions must hold: with componentId 1, a host candidate on component 2 and a
            // non-host candidate on component 1 are both rejected.
            return candidate.type == com.dravovio.eva.client.ice.IceCandidate.CandidateType.HostCandidate && candidate.componentId == this.componentId;
        }
    }

    /**
     * Same rule as KeyMatcher, but for StunTransaction objects.
     */
    public static final class KeyCheckFilter implements Predicate {
        private final com.dravovio.eva.client.ice.TransactionId txid;

        public KeyCheckFilter(com.dravovio.eva.client.ice.TransactionId txid) {
            this.txid = txid;
        }

        @Override
        public final boolean test(Object obj) {
            return ((com.dravovio.eva.client.ice.StunTransaction) obj).transactionId.equals(this.txid);
        }
    }

    /**
     * Matches an IceStunServerCheck whose socketHandle equals the handle given at construction.
     */
    public static final class SocketFilter implements Predicate {
        private int socket;

        public SocketFilter(int socket) {
            this.socket = socket;
        }

        @Override
        public final boolean test(Object obj) {
            return ((com.dravovio.eva.client.ice.IceStunServerCheck) obj).socketHandle == this.socket;
        }
    }

    /**
     * Keeps check lists in every state except Completed, so a Running list passes; RunningFilter
     * below is narrower and accepts Running alone.
     */
    public static final class NotCompletedFilter implements Predicate {
        @Override
        public final boolean test(Object obj) {
            return ((com.dravovio.eva.client.ice.IceCheckList) obj).state != com.dravovio.eva.client.ice.IceCheckList.ProcessingState.Completed;
        }
    }

    public static final class RunningFilter implements Predicate {
        @Override
        public final boolean test(Object obj) {
            return ((com.dravovio.eva.client.ice.IceCheckList) obj).state == com.dravovio.eva.client.ice.IceCheckList.ProcessingState.Running;
        }
    }

    /**
     * Keeps pairs that are not in progress and have had fewer than 7 checks. A pair with
     * retries 6 passes; one with 7 is dropped.
     */
    public static final class NodeFilter implements Predicate {
        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.CandidatePair pair = (com.dravovio.eva.client.ice.CandidatePair) obj;
            return (pair.state != com.dravovio.eva.client.ice.CandidatePair.PairState.InProgress) && (pair.retries < 7);
        }
    }

    /**
     * Keeps candidate pairs whose state is exactly the given one; enum constants are compared by
     * identity.
     */
    public static final class StateFilter implements Predicate {
        private com.dravovio.eva.client.ice.CandidatePair.PairState state;

        public StateFilter(com.dravovio.eva.client.ice.CandidatePair.PairState state) {
            this.state = state;
        }

        @Override
        public final boolean test(Object obj) {
            return ((com.dravovio.eva.client.ice.CandidatePair) obj).state == this.state;
        }
    }

    /**
     * Keeps pairs in any state other than Frozen, InProgress included, whereas NodeFilter drops
     * InProgress pairs.
     */
    public static final class NotFrozenFilter implements Predicate {
        @Override
        public final boolean test(Object obj) {
            return ((com.dravovio.eva.client.ice.CandidatePair) obj).state != com.dravovio.eva.client.ice.CandidatePair.PairState.Frozen;
        }
    }

    /**
     * Reads generatedFrom: useCandidate must be set and its local component must equal id.
     * NominatedFilter reads pair and nominated instead.
     */
    public static final class UseCandidateFilter implements Predicate {
        private final int id;

        public UseCandidateFilter(int id) {
            this.id = id;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceValidCandidatePair match = (com.dravovio.eva.client.ice.IceValidCandidatePair) obj;
            // generatedFrom must be non-null, or reading its fields throws NullPointerException.
            return match.generatedFrom.useCandidate && match.generatedFrom.local.componentId == this.id;
        }
    }

    /**
     * Reads pair: nominated must be set and its local component must equal id.
     */
    public static final class NominatedFilter implements Predicate {
        private final int id;

        public NominatedFilter(int id) {
            this.id = id;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceValidCandidatePair match = (com.dravovio.eva.client.ice.IceValidCandidatePair) obj;
            return match.pair.nominated && match.pair.local.componentId == this.id;
        }
    }

    /**
     * Uses IcePairFoundation.equals, so the result depends on how that class defines equality.
     */
    public static final class ValueEqualsFilter implements Predicate {
        private final com.dravovio.eva.client.ice.IcePairFoundation foundation;

        public ValueEqualsFilter(com.dravovio.eva.client.ice.IcePairFoundation foundation) {
            this.foundation = foundation;
        }

        @Override
        public final boolean test(Object obj) {
            // The element's own equals is called, with the stored foundation as the argument.
            return ((com.dravovio.eva.client.ice.IcePairFoundation) obj).equals(this.foundation);
        }
    }

    /**
     * Matches a CandidatePair whose local and remote candidates equal the given pair's by equals;
     * state, nomination and other fields are not compared. PairIdentityFilter makes the same check
     * by reference.
     */
    public static final class PairEqualsFilter implements Predicate {
        private final com.dravovio.eva.client.ice.CandidatePair pair;

        public PairEqualsFilter(com.dravovio.eva.client.ice.CandidatePair pair) {
            this.pair = pair;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.CandidatePair candidate = (com.dravovio.eva.client.ice.CandidatePair) obj;
            return candidate.local.equals(this.pair.local) && candidate.remote.equals(this.pair.remote);
        }
    }

    /**
     * Finds other candidates that share the stored candidate's address by equals and its base by
     * reference.
     */
    public static final class RedundantCandidateFilter implements Predicate {
        private final com.dravovio.eva.client.ice.IceCandidate same;

        public RedundantCandidateFilter(com.dravovio.eva.client.ice.IceCandidate same) {
            this.same = same;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceCandidate other = (com.dravovio.eva.client.ice.IceCandidate) obj;
            // The first test excludes the stored candidate itself, so a list holding only that
            // candidate yields no match; two distinct candidates with equal addresses and the same
            // base object each match the other's filter.
            return other != this.same && other.address.equals(this.same.address) && other.base == this.same.base;
        }
    }

    /**
     * Matches a IceValidCandidatePair whose pair equals the given pair by equals.
     */
    public static final class ValidPairFilter implements Predicate {
        private final com.dravovio.eva.client.ice.CandidatePair pair;

        public ValidPairFilter(com.dravovio.eva.client.ice.CandidatePair pair) {
            this.pair = pair;
        }

        @Override
        public final boolean test(Object obj) {
            // Compares with CandidatePair.equals, whereas PairMatcher requires the very same
            // objects.
            return ((com.dravovio.eva.client.ice.IceValidCandidatePair) obj).pair.equals(this.pair);
        }
    }

    /**
     * Matches a CandidatePair whose local and remote are exactly the given candidate objects;
     * equal copies do not match.
     */
    public static final class PairIdentityFilter implements Predicate {
        private final com.dravovio.eva.client.ice.IceCandidate local;
        private final com.dravovio.eva.client.ice.IceCandidate remote;

        public PairIdentityFilter(com.dravovio.eva.client.ice.IceCandidate local, com.dravovio.eva.client.ice.IceCandidate remote) {
            this.local = local;
            this.remote = remote;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.CandidatePair pair = (com.dravovio.eva.client.ice.CandidatePair) obj;
            return pair.local == this.local && pair.remote == this.remote;
        }
    }

    /**
     * Matches a candidate of the same type on the same host as the stored one, with both having a
     * base; ports are not compared.
     */
    public static final class SameCandidateFilter implements Predicate {
        private final com.dravovio.eva.client.ice.IceCandidate same;

        public SameCandidateFilter(com.dravovio.eva.client.ice.IceCandidate same) {
            this.same = same;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceCandidate candidate = (com.dravovio.eva.client.ice.IceCandidate) obj;
            // The null checks run first, so a candidate without a base never matches, and a stored
            // candidate without a base matches nothing. Two candidates of one type on the same
            // host with different ports do match.
            return (candidate.base != null) && (this.same.base != null) && candidate.type.equals(this.same.type) && candidate.address.host.equals(this.same.address.host);
        }
    }

    /**
     * Matches candidates of type t on component c, using enum equality and int equality.
     */
    public static final class TypeIdFilter implements Predicate {
        private final com.dravovio.eva.client.ice.IceCandidate.CandidateType t;
        private final int c;

        public TypeIdFilter(com.dravovio.eva.client.ice.IceCandidate.CandidateType t, int c) {
            this.t = t;
            this.c = c;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceCandidate candidate = (com.dravovio.eva.client.ice.IceCandidate) obj;
            return candidate.type.equals(this.t) && candidate.componentId == this.c;
        }
    }

    /**
     * Matches candidates by host string only, so the same host on any port passes; AddressFilter
     * compares the whole address.
     */
    public static final class HostFilter implements Predicate {
        private final String host;

        public HostFilter(String host) {
            this.host = host;
        }

        @Override
        public final boolean test(Object obj) {
            return ((com.dravovio.eva.client.ice.IceCandidate) obj).address.host.equals(this.host);
        }
    }

    /**
     * Matches a candidate equal to the stored one in type, address, component and priority;
     * foundation and base are not compared.
     */
    public static final class CandidateEqualsFilter implements Predicate {
        private final com.dravovio.eva.client.ice.IceCandidate candidate;

        public CandidateEqualsFilter(com.dravovio.eva.client.ice.IceCandidate candidate) {
            this.candidate = candidate;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceCandidate c = (com.dravovio.eva.client.ice.IceCandidate) obj;
            // Priority must match exactly, so a candidate with the same type and address but
            // another priority is not a match.
            return c.type.equals(this.candidate.type) && c.address.equals(this.candidate.address) && c.componentId == this.candidate.componentId && c.priority == this.candidate.priority;
        }
    }

    /**
     * Needs the selected flag on the IceValidCandidatePair and a pair local component equal to id.
     */
    public static final class SelectedPairFilter implements Predicate {
        private final int id;

        public SelectedPairFilter(int id) {
            this.id = id;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceValidCandidatePair pair = (com.dravovio.eva.client.ice.IceValidCandidatePair) obj;
            return pair.selected && pair.pair.local.componentId == this.id;
        }
    }

    /**
     * Matches a candidate on component id whose own selected flag is set, unlike
     * SelectedPairFilter, which reads the flag on the valid pair.
     */
    public static final class SelectedIdFilter implements Predicate {
        private final int id;

        public SelectedIdFilter(int id) {
            this.id = id;
        }

        @Override
        public final boolean test(Object obj) {
            com.dravovio.eva.client.ice.IceCandidate s = (com.dravovio.eva.client.ice.IceCandidate) obj;
            return s.componentId == this.id && s.selected;
        }
    }

    /**
     * Matches candidates whose foundation string equals the given one; a candidate with a null
     * foundation throws NullPointerException.
     */
    public static final class FoundationFilter implements Predicate {
        private final String foundation;

        public FoundationFilter(String foundation) {
            this.foundation = foundation;
        }

        @Override
        public final boolean test(Object obj) {
            return ((com.dravovio.eva.client.ice.IceCandidate) obj).foundation.equals(this.foundation);
        }
    }

    /**
     * Matches candidates by the whole TransportAddress through its equals, rather than by host
     * alone as HostFilter does.
     */
    public static final class AddressFilter implements Predicate {
        private final com.dravovio.eva.client.ice.TransportAddress address;

        public AddressFilter(com.dravovio.eva.client.ice.TransportAddress address) {
            this.address = address;
        }

        @Override
        public final boolean test(Object obj) {
            return ((com.dravovio.eva.client.ice.IceCandidate) obj).address.equals(this.address);
        }
    }
}
