package velverix.net.model;

/**
 * The kinds of votes, campaign responses and cached requests the SDK reports.
 */
public class VotingTypes {

    public static class VotingType {
        public enum EventName {
            INTEREST
        }
    }

    public static class Campaign {
        /**
         * Codes 2001 to 2003 are the push buttons; the clicked and deleted codes lie outside 1000
         * to 1001 and 2001 to 2003, so their responses report the type's name.
         */
        public enum PushCampaignType {
            CmpTypeClicked(3001, "Campaign_Clicked"),
            CmpTypeDeleted(3002, "Campaign_Deleted"),
            /**
             * Button codes are 2001 to 2003. SdkTestBase.storeCampaign gives its single "Yes"
             * button the id 2001.
             */
            CmpPushTypeBtn1(2001, "Campaign_Button1"),
            CmpPushTypeBtn2(2002, "Campaign_Button2"),
            CmpPushTypeBtn3(2003, "Campaign_Button3");

            /**
             * Each type keeps its own code, so reordering the constants changes neither code nor
             * name.
             */
            private final int code;
            private final String eventName;

            PushCampaignType(int code, String eventName) {
                this.code = code;
                this.eventName = eventName;
            }

            public int getCode() {
                return code;
            }

            public String getEventName() {
                return eventName;
            }
        }
    }

    public static class Request {
        public enum ApiUrlType {
            GET_UrlType(1);

            private final int value;

            /**
             * The value is fixed in the declaration rather than taken from the ordinal, so adding
             * constants leaves existing values unchanged.
             */
            ApiUrlType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    public static class Report {
        public enum CampaignApiType {
            CMP_REPORTAPI(1);

            private final int value;

            /**
             * As with ApiUrlType, the value is fixed in the declaration and does not depend on
             * position.
             */
            CampaignApiType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }
}
