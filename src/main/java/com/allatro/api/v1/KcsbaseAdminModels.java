/*
 * Declares package-private classes without members, which Java allows in one file because none is
 * public; outside com.allatro.api.v1 they cannot be named. Gson writes each as an empty object and
 * skips every field of a reply read into one.
 */
package com.allatro.api.v1;

// Models of the Kcsbase endpoints for hotel staff and devices, which the guest SDK never calls: their
// fields are left out.

class LocationTypeDetailsResponse {
}

class LocationTypeCreate {
}

class LocationTypesListResponse {
}

class LocationTypeWithAffiliateResponse {
}

class AffiliateDetails {
}

class AffiliateList {
}

class MetaResponse {
}

class UpdateDeviceBinding {
}

class DeviceList {
}

class DeviceDetails {
}

class DeviceWithLocation {
}

class CreateDeviceRequest {
}

class ServiceCredentialsList {
}

class ServiceCredentialsDetails {
}

class ServiceCredentialsRequest {
}

class ReservationDetails {
}

class LocationDetails {
}

class LocationList {
}

class AffiliateKeyList {
}

class PermissionGroupResponse {
}

class AffiliatePermissionsResponse {
}

class ReservationList {
}

class AcceptInvitationResponse {
}

class AcceptInvitationRequest {
}

class InvitationDetails {
}

class EventsList {
}

class KeysCreationRequest {
}
