/*
 * Bundles small matcher objects behind the one-method FindPredicate interface, each testing one
 * element of an ICE collection: candidates, candidate pairs, valid pairs, check lists, pair
 * foundations, transactions or STUN server checks. Most capture a reference value or component id
 * in their constructor and compare the tested element's fields against it; the rest test only the
 * element's own state. Some compare by reference (==) and some by equals, so an equal but distinct
 * object matches some matchers and not others.
 */
package com.dravovio.eva.client.ice;

public class Predicates {

    /**
     * Returns true when the given element meets the criteria; implementations here hold those
     * criteria in fields set at construction, or need none.
     */
    public interface FindPredicate<T> {
        public boolean match(T item);
    }

    public static class FindValidPairPredicate implements FindPredicate<IceValidCandidatePair> {
        final private IceValidCandidatePair mPair;

        public FindValidPairPredicate(IceValidCandidatePair pair) {
            mPair = pair;
        }

        @Override
        public boolean match(IceValidCandidatePair pair) {
            // Both the pair and the pair it was generated from must be the very same objects as in
            // the captured valid pair; equal but distinct copies do not match.
            return pair.pair == mPair.pair
                    && pair.generatedFrom == mPair.generatedFrom;
        }
    }

    public static class FindTransactionPredicate implements FindPredicate<IceTransaction> {
        final private TransactionId mTrID;

        public FindTransactionPredicate(TransactionId trID) {
            mTrID = trID;
        }

        @Override
        public boolean match(IceTransaction tr) {
            // Compared with equals, so a distinct id object with equal content matches; a null
            // transactionId on the element throws NullPointerException.
            return tr.transactionId.equals(mTrID);
        }
    }

    public static class FindCheckListGatheringCandidatesPredicate
            implements
            FindPredicate<IceCheckList> {

        @Override
        public boolean match(IceCheckList list) {
            return list.isGatheringCandidates();
        }
    }

    public static class FindNonRespondedIceStunServerCheckPredicate
            implements
            FindPredicate<IceStunServerCheck> {

        @Override
        public boolean match(IceStunServerCheck check) {
            // Matches any check whose completed flag is still false.
            return !check.completed;
        }
    }

    public static class FindHostCandidatePredicate implements FindPredicate<IceCandidate> {
        private final int mComponentID;

        public FindHostCandidatePredicate(int componentID) {
            mComponentID = componentID;
        }

        @Override
        public boolean match(IceCandidate candidate) {
            // Both conditions are required: a host candidate of another component, or a non-host
            // candidate of this component, is rejected.
            return candidate.getType() == IceCandidate.Type.HostCandidate
                    && candidate.getComponentID() == mComponentID;
        }
    }

    public static class FindStunTransactionPredicate
            implements
            FindPredicate<IceStunServerCheckTransaction> {
        final private IceTransactionId mTrId;

        public FindStunTransactionPredicate(IceTransactionId trId) {
            mTrId = trId;
        }

        @Override
        public boolean match(IceStunServerCheckTransaction tr) {
            // Uses equals, not reference identity, on the transaction id.
            return tr.getId().equals(mTrId);
        }
    }

    public static class FindStunServerCheckPredicate
            implements
            FindPredicate<IceStunServerCheck> {
        private int mSock;

        public FindStunServerCheckPredicate(int sock) {
            mSock = sock;
        }

        @Override
        public boolean match(IceStunServerCheck check) {
            // Plain int comparison of the socket handle.
            return check.socketHandle == mSock;
        }
    }

    public static class FindUnsuccessfulCheckListPredicate
            implements
            FindPredicate<IceCheckList> {

        @Override
        public boolean match(IceCheckList c) {
            // Any state other than Completed matches, Running included.
            return c.getState() != IceCheckList.State.Completed;
        }
    }

    public static class FindRunningCheckListPredicate implements FindPredicate<IceCheckList> {

        @Override
        public boolean match(IceCheckList c) {
            return c.getState() == IceCheckList.State.Running;
        }
    }

    public static class FindPairForRetransmissionPredicate implements FindPredicate<IceCandidatePair> {

        @Override
        public boolean match(IceCandidatePair pair) {
            // Worked case: a pair that is not InProgress and has 6 retransmissions matches; at 7
            // it stops matching, and an InProgress pair never matches, whatever its count.
            return pair.getState() != IceCandidatePair.State.InProgress
                    && pair.getRetransmissions() < 7;
        }
    }

    public static class FindPairFromStatePredicate implements FindPredicate<IceCandidatePair> {
        private IceCandidatePair.State mState;

        public FindPairFromStatePredicate(IceCandidatePair.State state) {
            mState = state;
        }

        @Override
        public boolean match(IceCandidatePair pair) {
            return pair.getState() == mState;
        }
    }

    public static class FindNotFrozenPairPredicate implements FindPredicate<IceCandidatePair> {

        @Override
        public boolean match(IceCandidatePair pair) {
            // Every state other than Frozen matches, InProgress included.
            return pair.getState() != IceCandidatePair.State.Frozen;
        }
    }

    public static class FindNominatedValidPairFromComponentIdPredicate
            implements
            FindPredicate<IceValidCandidatePair> {
        final private int mComponentId;

        public FindNominatedValidPairFromComponentIdPredicate(int componentId) {
            mComponentId = componentId;
        }

        @Override
        public boolean match(IceValidCandidatePair pair) {
            // Reads the nomination flag and component of the valid pair's own pair, unlike the
            // next matcher, which reads the pair it was generated from.
            return pair.pair.nominated
                    && pair.pair.local.componentId == mComponentId;
        }
    }

    public static class FindUseCandidateValidPairFromComponentIdPredicate
            implements
            FindPredicate<IceValidCandidatePair> {
        final private int mComponentId;

        public FindUseCandidateValidPairFromComponentIdPredicate(int componentId) {
            this.mComponentId = componentId;
        }

        @Override
        public boolean match(IceValidCandidatePair pair) {
            // Both the useCandidate flag and the component id come from generatedFrom, not from
            // the valid pair itself.
            return pair.generatedFrom.useCandidate
                    && pair.generatedFrom.local.componentId == mComponentId;
        }
    }

    public static class FindPairFoundationPredicate implements FindPredicate<IcePairFoundation> {
        final private IcePairFoundation mFoundation;

        public FindPairFoundationPredicate(IcePairFoundation foundation) {
            mFoundation = foundation;
        }

        @Override
        public boolean match(IcePairFoundation c) {
            // Equality is decided by IcePairFoundation.equals on the element.
            return c.equals(mFoundation);
        }
    }

    public static class FindCandidatePairPredicate implements FindPredicate<IceCandidatePair> {
        final private IceCandidatePair mPair;

        public FindCandidatePairPredicate(IceCandidatePair pair) {
            mPair = pair;
        }

        @Override
        public boolean match(IceCandidatePair c) {
            // Local and remote candidates are compared with equals, whereas
            // FindPairFromCandidatesPredicate needs the same candidate objects.
            return c.getLocal().equals(mPair.getLocal()) && c.getRemote().equals(mPair.getRemote());
        }
    }

    public static class FindRedundantCandidatePredicate implements FindPredicate<IceCandidate> {
        final private IceCandidate mCandidate;

        public FindRedundantCandidatePredicate(IceCandidate candidate) {
            mCandidate = candidate;
        }

        @Override
        public boolean match(IceCandidate c) {
            // Skips the captured candidate itself by reference, then requires an equal transport
            // address and the very same base object; a candidate whose base is equal but distinct
            // does not match.
            return c != mCandidate && c.getAddress().equals(mCandidate.getAddress())
                    && c.getBase() == mCandidate.getBase();
        }
    }

    public static class FindPairInValidListPredicate implements FindPredicate<IceValidCandidatePair> {
        final private CandidatePair mPair;

        public FindPairInValidListPredicate(CandidatePair pair) {
            mPair = pair;
        }

        @Override
        public boolean match(IceValidCandidatePair v) {
            // Compares the valid entry's pair with the captured CandidatePair through equals.
            return v.pair.equals(mPair);
        }
    }

    public static class FindPairFromCandidatesPredicate implements FindPredicate<IceCandidatePair> {
        final private IceCandidate mLocal;
        final private IceCandidate mRemote;

        public FindPairFromCandidatesPredicate(IceCandidate local, IceCandidate remote) {
            mLocal = local;
            mRemote = remote;
        }

        @Override
        public boolean match(IceCandidatePair p) {
            // Reference identity on both ends, so only pairs built from these exact candidate
            // objects match.
            return p.getLocal() == mLocal && p.getRemote() == mRemote;
        }
    }

    public static class FindCandidateWithSameFoundationPredicate implements FindPredicate<IceCandidate> {
        final private IceCandidate mCandidate;

        public FindCandidateWithSameFoundationPredicate(IceCandidate candidate) {
            mCandidate = candidate;
        }

        @Override
        public boolean match(IceCandidate c) {
            // Both candidates need a non-null base; after that only the type and the IP part of
            // the address count, so two candidates of the same type on one IP but different ports
            // or components match.
            return c.getBase() != null && mCandidate.getBase() != null
                    && c.getType().equals(mCandidate.getType())
                    && c.getAddress().getIp().equals(mCandidate.getAddress().getIp());
        }
    }

    public static class FindCandidateByTypeAndComponentIdPredicate implements FindPredicate<IceCandidate> {
        final private IceCandidate.Type mType;
        final private int mComponentId;

        public FindCandidateByTypeAndComponentIdPredicate(IceCandidate.Type type, int componentId) {
            mType = type;
            mComponentId = componentId;
        }

        @Override
        public boolean match(IceCandidate c) {
            // Type compared with equals and component id as an int; both must agree.
            return c.getType().equals(mType) && c.getComponentID() == mComponentId;
        }
    }

    public static class FindCandidateByIpAddressPredicate implements FindPredicate<IceCandidate> {
        final private String mAddr;

        public FindCandidateByIpAddressPredicate(String addr) {
            mAddr = addr;
        }

        @Override
        public boolean match(IceCandidate c) {
            // Compares only the IP string, so a candidate on any port at that IP matches.
            return c.getAddress().getIp().equals(mAddr);
        }
    }

    public static class FindExistingCandidatePredicate implements FindPredicate<IceCandidate> {
        final private IceCandidate mCandidate;

        public FindExistingCandidatePredicate(IceCandidate candidate) {
            mCandidate = candidate;
        }

        @Override
        public boolean match(IceCandidate c) {
            // Type, full address, component id and priority must all agree; foundation and base
            // are not compared.
            return c.getType().equals(mCandidate.getType())
                    && c.getAddress().equals(mCandidate.getAddress())
                    && c.getComponentID() == mCandidate.getComponentID()
                    && c.getPriority() == mCandidate.getPriority();
        }
    }

    public static class FindSelectedValidCandidatePairPredicate
            implements
            FindPredicate<IceValidCandidatePair> {
        final private int mComponentId;

        public FindSelectedValidCandidatePairPredicate(int componentId) {
            mComponentId = componentId;
        }

        @Override
        public boolean match(IceValidCandidatePair pair) {
            // Needs the valid pair's selected flag set and its local candidate on the given
            // component.
            return pair.selected && pair.pair.local.componentId == mComponentId;
        }
    }

    public static class FindDefaultIceCandidatePredicate implements FindPredicate<IceCandidate> {

        final private int mComponentId;

        public FindDefaultIceCandidatePredicate(int componentId) {
            mComponentId = componentId;
        }

        @Override
        public boolean match(IceCandidate candidate) {
            // Component id must match and the candidate must report itself as default.
            return candidate.getComponentID() == mComponentId && candidate.isDefault();
        }
    }

    public static class FindCandidateByFoundationPredicate implements FindPredicate<IceCandidate> {
        final private String mFoundation;

        public FindCandidateByFoundationPredicate(String foundation) {
            mFoundation = foundation;
        }

        @Override
        public boolean match(IceCandidate c) {
            // Foundation strings compared with equals; a null foundation on the element throws
            // NullPointerException.
            return c.getFoundation().equals(mFoundation);
        }
    }

    public static class FindCandidateByTransportAddressPredicate implements FindPredicate<IceCandidate> {
        final private IceTransportAddress mAddr;

        public FindCandidateByTransportAddressPredicate(IceTransportAddress addr) {
            mAddr = addr;
        }

        @Override
        public boolean match(IceCandidate c) {
            // The full transport address is compared with equals.
            return c.getAddress().equals(mAddr);
        }
    }
}
